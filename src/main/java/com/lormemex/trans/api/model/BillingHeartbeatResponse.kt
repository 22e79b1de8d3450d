/*
 * Envelope with a code, a message and a nullable BillingHeartbeatResult.
 */
package com.lormemex.trans.api.model

data class BillingHeartbeatResponse(
    val code: Int,
    val message: String,
    val result: BillingHeartbeatResult?
)
