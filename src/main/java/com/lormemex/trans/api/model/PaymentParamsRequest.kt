/*
 * Holds an integer product id plus platform and payment method strings, in snake_case property
 * names.
 */
package com.lormemex.trans.api.model

data class PaymentParamsRequest(
    val product_id: Int,
    val platform: String,
    val payment_method: String
)
