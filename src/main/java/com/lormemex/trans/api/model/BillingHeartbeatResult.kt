/*
 * Heartbeat outcome: success flag, remaining and billed time, balance text, session status, and an
 * error that defaults to null.
 */
package com.lormemex.trans.api.model

data class BillingHeartbeatResult(
    val success: Boolean,
    val remaining_time: Int,
    val balance_str: String,
    val billed_time: Int,
    val message: String,
    val session_status: Int,
    val error: String? = null
)
