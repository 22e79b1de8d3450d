/*
 * Sealed set of menu section kinds, so a when over a MenuSection can cover all five without an
 * else branch.
 */
package com.lormemex.trans.data

sealed class MenuSection {
    /**
     * Time, progress and date default to zero or empty.
     */
    data class SubscriptionCard(
        val isVip: Boolean,
        val remainingHours: Int = 0,
        val remainingMinutes: Int = 0,
        val progress: Int = 0,
        val expirationDate: String = ""
    ) : MenuSection()

    data class DurationActivity(val title: String) : MenuSection()

    data class DurationPackageCard(val totalDuration: Long) : MenuSection()

    data class MenuGroup(val items: List<MenuItem>) : MenuSection()

    data class Logout(val title: String) : MenuSection()
}
