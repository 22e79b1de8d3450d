/*
 * A two-tab bar that inflates its own layout, tracks the selected tab and swaps each tab's icon
 * between active and inactive drawables. Taps go through selectTab, which updates the icons and
 * notifies the delegate only when the index actually changes.
 */
package com.lormemex.trans

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout

class CustomTabBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Optional listener; while it is null, selecting a tab still updates the icons.
     */
    private var delegate: TabBarDelegate? = null
    private lateinit var keyinTab: LinearLayout
    private lateinit var userTab: LinearLayout
    private lateinit var keyinIcon: ImageView
    private lateinit var userIcon: ImageView

    /**
     * Starts at 0, so the first tab is drawn as active right after init.
     */
    private var selectedIndex = 0

    interface TabBarDelegate {
        fun onTabSelected(index: Int)
    }

    init {
        initView()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.custom_tab_bar, this, true)

        keyinTab = findViewById(R.id.keyinTab)
        userTab = findViewById(R.id.userTab)
        keyinIcon = findViewById(R.id.keyinIcon)
        userIcon = findViewById(R.id.userIcon)

        keyinTab.setOnClickListener { selectTab(0) }
        userTab.setOnClickListener { selectTab(1) }

        updateTabStates()
    }

    fun setDelegate(delegate: TabBarDelegate?) {
        this.delegate = delegate
    }

    /**
     * Selecting the current index is a no-op with no callback, and on a change the delegate is
     * called only after the icons update. Indexes other than 0 and 1 are stored and reported but
     * leave the icons unchanged.
     */
    fun selectTab(index: Int) {
        if (selectedIndex != index) {
            selectedIndex = index
            updateTabStates()
            delegate?.onTabSelected(index)
        }
    }

    fun getSelectedIndex(): Int = selectedIndex

    private fun updateTabStates() {
        when (selectedIndex) {
            0 -> {
                keyinIcon.setImageResource(R.drawable.keyin_icon_active)
                userIcon.setImageResource(R.drawable.user_icon)
            }
            1 -> {
                keyinIcon.setImageResource(R.drawable.keyin_icon)
                userIcon.setImageResource(R.drawable.user_icon_active)
            }
        }
    }
}
