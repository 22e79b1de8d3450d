package com.lormemex.trans.api.model

/**
 * 用户资料响应数据类
 */
data class UserProfileResponse(
    val code: Int,
    val message: String,
    val result: UserProfileResult?
)
