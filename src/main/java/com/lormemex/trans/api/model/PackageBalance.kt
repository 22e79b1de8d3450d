package com.lormemex.trans.api.model

// API响应模型类
/**
 * 套餐余额模型
 */
data class PackageBalance(
    val package_type: Int,
    val package_type_name: String,
    val total_balance: Long,
    val total_balance_str: String
)
