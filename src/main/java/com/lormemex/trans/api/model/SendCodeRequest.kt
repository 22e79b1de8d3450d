package com.lormemex.trans.api.model

// 请求体
data class SendCodeRequest(
    val type: String,
    val email: String? = null,
    val phone: String? = null
)
