package com.lormemex.trans.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.lormemex.trans.R
import java.util.Calendar

class AboutActivity : AppCompatActivity() {

    private lateinit var backButton: ImageView
    private lateinit var logoImageView: ImageView
    private lateinit var appNameLabel: TextView
    private lateinit var versionLabel: TextView
    private lateinit var descriptionLabel: TextView
    private lateinit var copyrightLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        
        // 设置状态栏透明
        setupStatusBar()
        
        setupUI()
        loadAppInfo()
    }
    
    private fun setupStatusBar() {
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // Light-status-bar appearance means dark icons, so they stay visible over a light
        // background behind the transparent bar.
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = true
        // With decor fitting turned off, the layout extends under the status bar, so
        // activity_about has to handle that inset itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    private fun setupUI() {
        // 初始化UI组件
        backButton = findViewById(R.id.backButton)
        logoImageView = findViewById(R.id.logoImageView)
        appNameLabel = findViewById(R.id.appNameLabel)
        versionLabel = findViewById(R.id.versionLabel)
        descriptionLabel = findViewById(R.id.descriptionLabel)
        copyrightLabel = findViewById(R.id.copyrightLabel)

        // 设置点击监听
        backButton.setOnClickListener {
            finish()
        }
    }

    private fun loadAppInfo() {
        // 获取版本号
        try {
            // Reads this app's own package; a lookup failure is caught below and a fixed version
            // label is shown instead.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            versionLabel.text = "版本 $versionName"
        } catch (e: Exception) {
            versionLabel.text = "版本 1.0.0"
        }

        // 获取当前年份更新版权信息
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        copyrightLabel.text = "© $currentYear Examplesoft. All rights reserved.\n专业的实时翻译工具"
    }
}
