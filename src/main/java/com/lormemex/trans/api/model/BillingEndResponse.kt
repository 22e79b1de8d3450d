/*
 * Envelope with a code, a message and a BillingEndResult that may be null.
 */
package com.lormemex.trans.api.model

data class BillingEndResponse(
    val code: Int,
    val message: String,
    val result: BillingEndResult?
)
