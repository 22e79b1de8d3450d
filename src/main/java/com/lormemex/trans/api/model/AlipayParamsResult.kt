/*
 * Result pairing an order_no with payment parameters, which may be null.
 */
package com.lormemex.trans.api.model

data class AlipayParamsResult(
    val order_no: String,
    val pay_params: AlipayPayParams?
)
