package com.lormemex.trans.api.model

// 核心填充数据实体类
data class ProductResult(
    val id: Int,
    val product_type: String,
    val name: String,
    val title: String,
    val description: String,
    val price: String,
    val original_price: String,
    val discount_label: String,
    val amount: Int,
    val duration: Int,
    val product_id: String
)
