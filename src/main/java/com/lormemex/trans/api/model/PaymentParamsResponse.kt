/*
 * Pairs a status code and message with a PaymentParamsResult that may be null.
 */
package com.lormemex.trans.api.model

data class PaymentParamsResponse(
    val code: Int,
    val message: String,
    val result: PaymentParamsResult?
)
