/*
 * Hosts two tabs in one fragment container, and each tab selection replaces the shown fragment
 * with a fresh HomeFragment or UserFragment. A first launch shows home. After recreation the
 * fragment manager restores the last fragment itself, so the tab bar is only moved to tab 1 when
 * that fragment is the user page.
 */
package com.lormemex.trans

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lormemex.trans.fragment.HomeFragment
import com.lormemex.trans.fragment.UserFragment

/**
 * 启动页：底部两个标签，0 为首页，1 为用户页
 */
class MainActivity : AppCompatActivity(), CustomTabBar.TabBarDelegate {

    private lateinit var customTabBar: CustomTabBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        customTabBar = findViewById(R.id.customTabBar)
        if (savedInstanceState == null) {
            showFragment(HomeFragment())
        } else if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UserFragment) {
            customTabBar.selectTab(1)
        }
        customTabBar.setDelegate(this)
    }

    override fun onTabSelected(index: Int) {
        // Any index other than 1, including an out-of-range one, shows home.
        showFragment(if (index == 1) UserFragment() else HomeFragment())
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }
}
