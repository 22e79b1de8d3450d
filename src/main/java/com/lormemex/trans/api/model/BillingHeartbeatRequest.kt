/*
 * Request value that carries only the session_id for a billing heartbeat.
 */
package com.lormemex.trans.api.model

data class BillingHeartbeatRequest(
    val session_id: String
)
