package com.lormemex.trans.api.model

/**
 * 用户信息数据类
 * 表示用户的详细信息
 */
data class UserInfo(
    val id: Long,
    val public_id: String,
    val username: String,
    val email: String,
    val country_code: String,
    val phone: String,
    val nickname: String,
    val avatar: String,
    val is_guest: Boolean,
    val status: Int,
    val last_login_at: String,
    val created_at: String,
    val updated_at: String
)
