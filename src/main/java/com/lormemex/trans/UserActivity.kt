/*
 * Shows the user screen from activity_user: it binds the avatar, name, email and three menu rows
 * to fields, then gives each menu row a click handler that prints a message to standard output.
 * setupUI must run before setupClickListeners, because the listeners use lateinit fields that
 * setupUI assigns.
 */
package com.lormemex.trans

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class UserActivity : AppCompatActivity() {

    private lateinit var userAvatarImageView: ImageView
    private lateinit var userNameLabel: TextView
    private lateinit var userEmailLabel: TextView
    private lateinit var settingsItem: LinearLayout
    private lateinit var aboutItem: LinearLayout
    private lateinit var helpItem: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        
        // Must come first; reading an unassigned lateinit field in setupClickListeners would throw
        // UninitializedPropertyAccessException.
        setupUI()
        setupClickListeners()
    }

    private fun setupUI() {
        // 初始化UI组件
        userAvatarImageView = findViewById(R.id.userAvatarImageView)
        userNameLabel = findViewById(R.id.userNameLabel)
        userEmailLabel = findViewById(R.id.userEmailLabel)
        settingsItem = findViewById(R.id.settingsItem)
        aboutItem = findViewById(R.id.aboutItem)
        helpItem = findViewById(R.id.helpItem)
    }

    private fun setupClickListeners() {
        // 设置
        settingsItem.setOnClickListener {
            // Each handler only prints a fixed message and starts no screen.
            println("点击了设置")
        }

        // 关于
        aboutItem.setOnClickListener {
            println("点击了关于")
        }

        // 帮助与反馈
        helpItem.setOnClickListener {
            println("点击了帮助与反馈")
        }
    }
}
