/*
 * Holds a session_id, the same field that the heartbeat and end requests carry.
 */
package com.lormemex.trans.api.model

data class BillingStartResult(
    val session_id: String
)
