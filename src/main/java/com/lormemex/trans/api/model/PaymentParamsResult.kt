package com.lormemex.trans.api.model

// 内层模型
data class PaymentParamsResult(
    val order_no: String,
    val pay_params: PayParams?
)
