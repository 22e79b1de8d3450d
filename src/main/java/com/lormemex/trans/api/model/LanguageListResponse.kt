package com.lormemex.trans.api.model

/**
 * 语言列表接口响应
 */
data class LanguageListResponse(
    val code: Int,
    val message: String,
    val result: List<LanguageResult>?
)
