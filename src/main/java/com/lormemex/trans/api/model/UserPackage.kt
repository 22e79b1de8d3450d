package com.lormemex.trans.api.model

/**
 * 用户套餐信息数据类
 * 表示用户拥有的单个套餐记录
 */
data class UserPackage(
    val id: Long,
    val package_type: Int,
    val package_type_name: String,
    val total_time: Long,
    val remaining_time: Long,
    val used_time: Long,
    val source: Int,
    val source_name: String,
    val expires_at: String,
    val created_at: String,
    val updated_at: String,
    val status: String,
    val total_time_str: String,
    val remaining_str: String,
    val used_time_str: String,
    val expires_at_str: String
)
