/*
 * Envelope with a code, a message and a nullable BillingStartResult.
 */
package com.lormemex.trans.api.model

data class BillingStartResponse(
    val code: Int,
    val message: String,
    val result: BillingStartResult?
)
