/*
 * Builds a contact screen from configuration values. onCreate makes the status bar transparent
 * with dark icons and wires the back button. It then collects contact entries into groups and
 * renders each group as a bold heading followed by inflated cards. setupContactData must run
 * before createContactViews, because the views are built only from the contactGroups list it
 * fills. Each entry carries its own click action, which opens a mail app or browser when one can
 * handle it and otherwise copies the value to the clipboard with a toast. Entries with an empty
 * config value are skipped, and a group with no entries gets no heading.
 */
package com.lormemex.trans.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.lormemex.trans.R
import com.lormemex.trans.manager.ConfigManager

class ContactActivity : AppCompatActivity() {

    private lateinit var configManager: ConfigManager
    private lateinit var backButton: ImageView
    private lateinit var contentView: LinearLayout

    /**
     * Filled by setupContactData and read by createContactViews; it is cleared at the start of
     * each fill so a repeated call does not add groups twice.
     */
    private val contactGroups = mutableListOf<ContactGroup>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        configManager = ConfigManager.getInstance(applicationContext)

        // Order matters: setupUI must look up contentView before createContactViews adds children
        // to it.
        setupStatusBar()
        setupUI()
        setupContactData()
        createContactViews()
    }

    private fun setupStatusBar() {
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = true
        // Once decor no longer fits system windows, content draws under the transparent status
        // bar, and the light appearance makes the status icons dark.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    private fun setupUI() {
        backButton = findViewById(R.id.backButton)
        contentView = findViewById(R.id.contentView)

        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Each key is read with an empty default, so a missing key and an empty value both hide that
     * entry.
     */
    private fun setupContactData() {
        contactGroups.clear()

        val officialItems = mutableListOf<ContactItem>()
        val email = configManager.getConfig("contact_email", "")
        if (email.isNotEmpty()) {
            officialItems.add(
                ContactItem(null, "官方邮箱", email) {
                    openEmail(email)
                }
            )
        }
        
        val website = configManager.getConfig("contact_website", "")
        if (website.isNotEmpty()) {
            officialItems.add(
                ContactItem(null, "官方网站", website) {
                    openWebsite(website)
                }
            )
        }
        
        // A WeChat ID has no link to open, so this entry's action only copies the ID.
        val wechatService = configManager.getConfig("contact_wechat", "")
        if (wechatService.isNotEmpty()) {
            officialItems.add(
                ContactItem(null, "客服微信", wechatService) {
                    copyToClipboard(wechatService)
                }
            )
        }
        
        if (officialItems.isNotEmpty()) {
            contactGroups.add(ContactGroup("官方联系方式", officialItems))
        }

        val socialItems = mutableListOf<ContactItem>()
        // Every social entry copies its value on tap instead of opening a link.
        val weibo = configManager.getConfig("contact_weibo", "")
        if (weibo.isNotEmpty()) {
            socialItems.add(
                ContactItem("globe", "官方微博", weibo) {
                    copyToClipboard(weibo)
                }
            )
        }
        
        val xiaohongshu = configManager.getConfig("contact_xiaohongshu", "")
        if (xiaohongshu.isNotEmpty()) {
            socialItems.add(
                ContactItem("camera.fill", "官方小红书", xiaohongshu) {
                    copyToClipboard(xiaohongshu)
                }
            )
        }
        
        val douyin = configManager.getConfig("contact_douyin", "")
        if (douyin.isNotEmpty()) {
            socialItems.add(
                ContactItem("camera.fill", "官方抖音", douyin) {
                    copyToClipboard(douyin)
                }
            )
        }
        
        if (socialItems.isNotEmpty()) {
            contactGroups.add(ContactGroup("第三方媒体", socialItems))
        }
    }

    private fun createContactViews() {
        for (group in contactGroups) {
            val titleView = TextView(this).apply {
                text = group.title
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(Color.BLACK)
                
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Every heading gets a 30 dp top margin, converted to pixels by density; at
                // density 2.0 that is 60 px.
                params.topMargin = if (contentView.childCount == 0) {
                    (30 * resources.displayMetrics.density).toInt()
                } else {
                    (30 * resources.displayMetrics.density).toInt()
                }
                // Side margins of 20 dp, truncated by toInt; at density 1.5 this gives 30 px.
                params.leftMargin = (20 * resources.displayMetrics.density).toInt()
                params.rightMargin = (20 * resources.displayMetrics.density).toInt()
                layoutParams = params
            }
            contentView.addView(titleView)

            for (item in group.items) {
                // Passing contentView as parent with attachToRoot false lets the card's root
                // layout params resolve as LinearLayout params without attaching it yet; addView
                // below attaches it once.
                val cardView = LayoutInflater.from(this)
                    .inflate(R.layout.item_contact_card, contentView, false)
                
                val iconImageView = cardView.findViewById<ImageView>(R.id.iconImageView)
                val titleTextView = cardView.findViewById<TextView>(R.id.titleTextView)
                val subtitleTextView = cardView.findViewById<TextView>(R.id.subtitleTextView)

                // 隐藏图标，使用纯文本样式
                iconImageView.visibility = View.GONE

                titleTextView.text = item.title
                subtitleTextView.text = item.subtitle

                // 设置点击事件
                cardView.setOnClickListener {
                    item.action()
                }

                contentView.addView(cardView)
            }
        }
    }

    /**
     * Replaces the current primary clip; the first argument of newPlainText is only the clip's
     * label, and text is its content.
     */
    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("联系信息", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    private fun openEmail(email: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:$email")
        }
        // resolveActivity returns null when no installed app handles the mailto intent, which is
        // the case where startActivity would throw ActivityNotFoundException, so the address is
        // copied instead.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            // 如果无法打开邮件应用，复制到剪贴板
            copyToClipboard(email)
        }
    }

    private fun openWebsite(website: String) {
        val url = if (website.startsWith("http://") || website.startsWith("https://")) {
            website
        } else {
            "https://$website"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            // 如果无法打开浏览器，复制到剪贴板
            copyToClipboard(website)
        }
    }

    /**
     * One titled section of the screen; setupContactData creates a group only when it has at least
     * one item.
     */
    data class ContactGroup(
        val title: String,
        val items: List<ContactItem>
    )

    /**
     * subtitle holds the config value shown under the title, and action runs when the entry's card
     * is tapped.
     */
    data class ContactItem(
        val icon: String?,
        val title: String,
        val subtitle: String,
        val action: () -> Unit
    )
}
