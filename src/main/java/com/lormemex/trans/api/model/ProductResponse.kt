package com.lormemex.trans.api.model

// 外层包装模型
data class ProductResponse(
    val code: Int,
    val message: String,
    val result: List<ProductResult>?
)
