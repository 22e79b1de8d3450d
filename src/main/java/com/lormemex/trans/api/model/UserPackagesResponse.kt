package com.lormemex.trans.api.model

/**
 * 用户套餐列表响应数据类
 * 包含分页的套餐信息集合
 */
data class UserPackagesResponse(
    val has_more: Boolean,
    val limit: Int,
    val offset: Int,
    val packages: List<UserPackage>,
    val total: Int
)
