/*
 * Supplies three pages to a ViewPager2 (configuration, style and function tabs), creating a new
 * fragment for each position; any position outside 0..2 falls back to the configuration tab.
 */
package com.lormemex.trans

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ConfigPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> ConfigTabFragment()
            1 -> StyleTabFragment()
            2 -> FunctionTabFragment()
            else -> ConfigTabFragment()
        }
    }
}
