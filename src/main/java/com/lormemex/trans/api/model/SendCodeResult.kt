package com.lormemex.trans.api.model

// 验证码发放成功返回的 result
data class SendCodeResult(
    val contact: String,
    val type: String
)
