/*
 * Shows a list of menu sections in a RecyclerView, one row per section, with each section kind
 * getting its own layout and holder class. getItemViewType turns a section's kind into an integer
 * code, onCreateViewHolder inflates the matching layout and holder for that code, and
 * onBindViewHolder fills the holder from the section at the same position. Every tap goes through
 * the single onItemClick callback. Card, activity and logout rows send a fixed MenuItem built on
 * the spot, while rows inside a group send the item they were built from. The adapter never
 * changes the section list, so the row count and order stay as passed in.
 */
package com.lormemex.trans.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.data.MenuItem
import com.lormemex.trans.data.MenuSection

/**
 * 菜单适配器
 */
class MenuAdapter(
    private val menuSections: List<MenuSection>,
    private val onItemClick: (MenuItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * View type codes that getItemViewType returns and onCreateViewHolder switches on, so the two
     * must stay in step and each kind needs a distinct value.
     */
    companion object {
        private const val TYPE_SUBSCRIPTION_CARD = 0
        private const val TYPE_DURATION_PACKAGE_CARD = 1
        private const val TYPE_DURATION_ACTIVITY = 2
        private const val TYPE_MENU_GROUP = 3
        private const val TYPE_LOGOUT = 4
    }
    
    override fun getItemViewType(position: Int): Int {
        // This when needs no else branch because the five cases cover every section kind the
        // compiler knows of, so a new kind must also be added here, in onCreateViewHolder and in
        // onBindViewHolder.
        return when (menuSections[position]) {
            is MenuSection.SubscriptionCard -> TYPE_SUBSCRIPTION_CARD
            is MenuSection.DurationPackageCard -> TYPE_DURATION_PACKAGE_CARD
            is MenuSection.DurationActivity -> TYPE_DURATION_ACTIVITY
            is MenuSection.MenuGroup -> TYPE_MENU_GROUP
            is MenuSection.Logout -> TYPE_LOGOUT
        }
    }
    
    /**
     * Each layout is inflated with attachToRoot false because RecyclerView attaches the returned
     * view itself. Any code not produced by getItemViewType throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SUBSCRIPTION_CARD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_subscription_card, parent, false)
                SubscriptionCardViewHolder(view)
            }
            TYPE_DURATION_PACKAGE_CARD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_duration_package_card, parent, false)
                DurationPackageCardViewHolder(view)
            }
            TYPE_DURATION_ACTIVITY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_duration_activity, parent, false)
                DurationActivityViewHolder(view)
            }
            TYPE_MENU_GROUP -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_menu_group, parent, false)
                MenuGroupViewHolder(view)
            }
            TYPE_LOGOUT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_logout, parent, false)
                LogoutViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
    
    /**
     * The holder's class was picked from the section at this same position, so each cast below
     * holds as long as the list still matches what getItemViewType saw.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = menuSections[position]
        when (holder) {
            is SubscriptionCardViewHolder -> {
                section as MenuSection.SubscriptionCard
                
                // 根据VIP状态切换模式
                if (section.isVip) {
                    // VIP模式
                    holder.nonVipContainer.visibility = View.GONE
                    // Both containers are set in each branch because a recycled holder may still
                    // be showing the other mode from an earlier bind.
                    holder.vipContainer.visibility = View.VISIBLE
                    
                    // 计算时间显示
                    val timeText = if (section.remainingMinutes > 0) {
                        "${section.remainingHours}小时${section.remainingMinutes}分钟"
                    } else {
                        "${section.remainingHours}小时"
                    }
                    // Minutes are shown only when above zero: 2 hours 30 minutes gives "2小时30分钟",
                    // while 2 hours 0 minutes gives "2小时".
                    holder.remainingTimeValue.text = timeText
                    // The progress value is written as given, so it is read against whatever
                    // maximum the progress bar has in its layout.
                    holder.vipProgressBar.progress = section.progress
                    holder.expirationDateLabel.text = "${section.expirationDate} 到期"
                } else {
                    // 非VIP模式
                    holder.nonVipContainer.visibility = View.VISIBLE
                    holder.vipContainer.visibility = View.GONE
                }
                
                // The listener is set on every bind and replaces any listener left by an earlier
                // section on a recycled view. The card sends the same fixed item in both VIP and
                // non-VIP mode.
                holder.itemView.setOnClickListener {
                    onItemClick(MenuItem("subscription", "VIP购买", "vip_purchase"))
                }
            }
            is DurationPackageCardViewHolder -> {
                section as MenuSection.DurationPackageCard
                
                // totalDuration is split as seconds, and any leftover seconds are dropped. For
                // example, 5430 gives 5430/3600 = 1 hour and (5430%3600)/60 = 1830/60 = 30
                // minutes, shown as "1小时30分钟".
                val totalSeconds = section.totalDuration
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                holder.durationValueLabel.text = "${hours}小时${minutes}分钟"
                
                holder.itemView.setOnClickListener {
                    onItemClick(MenuItem("duration", "时长详情", "duration_details"))
                }
            }
            is DurationActivityViewHolder -> {
                section as MenuSection.DurationActivity
                holder.titleTextView.text = section.title
                holder.itemView.setOnClickListener {
                    onItemClick(MenuItem("celebrate", "免费时长领取~", "duration_activity"))
                }
            }
            is MenuGroupViewHolder -> {
                section as MenuSection.MenuGroup
                
                // 动态添加菜单项
                holder.menuItemsContainer.removeAllViews()
                
                // The container was emptied just above because a recycled holder keeps the rows of
                // its last group. Each item then gets a freshly inflated row, so binding a group
                // of n items creates n new views.
                section.items.forEach { item ->
                    val itemView = LayoutInflater.from(holder.itemView.context)
                        .inflate(R.layout.item_menu, holder.menuItemsContainer, false)
                    
                    // These ids are looked up inside the newly inflated row, not in the group
                    // holder, so every row gets its own icon and title views.
                    val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
                    val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
                    
                    // 设置图标
                    val iconRes = when (item.iconName) {
                        "ticket" -> R.drawable.ticket
                        "book" -> R.drawable.book
                        "link" -> R.drawable.link
                        "star" -> R.drawable.star
                        "message" -> R.drawable.message
                        else -> R.drawable.ic_settings
                    }
                    // Any icon name not listed above, including an empty one, falls back to
                    // ic_settings.
                    iconImageView.setImageResource(iconRes)
                    
                    // 设置标题
                    titleTextView.text = item.title
                    
                    // 设置点击事件
                    itemView.setOnClickListener {
                        // Group rows pass on the item itself, unlike the other sections, which
                        // build a fixed MenuItem.
                        onItemClick(item)
                    }
                    
                    // The row was inflated with attachToRoot false, so it is added here
                    // explicitly, keeping the order of section.items.
                    holder.menuItemsContainer.addView(itemView)
                }
            }
            is LogoutViewHolder -> {
                section as MenuSection.Logout
                // Only the title comes from the section; the icon is always the same drawable.
                holder.iconImageView.setImageResource(R.drawable.logout)
                holder.titleTextView.text = section.title
                holder.itemView.setOnClickListener {
                    onItemClick(MenuItem("logout", "退出登录", "logout"))
                }
            }
        }
    }
    
    override fun getItemCount(): Int = menuSections.size
    
    /**
     * All view lookups are done once when the holder is created, so onBindViewHolder only assigns
     * values.
     */
    class SubscriptionCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subscriptionImageView: ImageView = itemView.findViewById(R.id.subscriptionImageView)
        val subscriptionTitleLabel: TextView = itemView.findViewById(R.id.subscriptionTitleLabel)
        val subscriptionDetailsButton: TextView = itemView.findViewById(R.id.subscriptionDetailsButton)
        val nonVipContainer: LinearLayout = itemView.findViewById(R.id.nonVipContainer)
        val vipContainer: LinearLayout = itemView.findViewById(R.id.vipContainer)
        val remainingTimeLabel: TextView = itemView.findViewById(R.id.remainingTimeLabel)
        val remainingTimeValue: TextView = itemView.findViewById(R.id.remainingTimeValue)
        val vipProgressBar: ProgressBar = itemView.findViewById(R.id.vipProgressBar)
        val expirationDateLabel: TextView = itemView.findViewById(R.id.expirationDateLabel)
    }
    
    class DurationPackageCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val durationTitleLabel: TextView = itemView.findViewById(R.id.durationTitleLabel)
        val durationValueLabel: TextView = itemView.findViewById(R.id.durationValueLabel)
    }
    
    class DurationActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }
    
    class MenuGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val menuItemsContainer: LinearLayout = itemView.findViewById(R.id.menuItemsContainer)
    }
    
    class LogoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }
}
