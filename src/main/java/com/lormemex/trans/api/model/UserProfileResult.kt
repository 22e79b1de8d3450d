/*
 * Carries a user's profile: identity, contact and guest fields, VIP data whose level, status and
 * date default to null, plus package balances and monthly benefits.
 */
package com.lormemex.trans.api.model

data class UserProfileResult(
    val id: String,
    val username: String,
    val email: String,
    val country_code: String,
    val phone: String,
    val nickname: String,
    val avatar: String,
    val is_guest: Boolean,
    val status: Int,
    val is_vip: Boolean,
    val vip_level: Int? = null,
    val vip_status: Int? = null,
    val vip_date: String? = null,
    val package_balances: List<PackageBalance>,
    val monthly_benefits: List<MonthlyBenefit>
)
