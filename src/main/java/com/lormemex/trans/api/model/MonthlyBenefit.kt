package com.lormemex.trans.api.model

/**
 * 月度权益模型
 */
data class MonthlyBenefit(
    val package_type: Int,
    val total: Long,
    val available: Long,
    val used: Long,
    val total_str: String,
    val available_str: String
)
