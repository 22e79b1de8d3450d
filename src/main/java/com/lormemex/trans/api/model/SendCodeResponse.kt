package com.lormemex.trans.api.model

// 基础外层模型
data class SendCodeResponse(
    val code: Int,
    val message: String,
    val result: SendCodeResult?
)
