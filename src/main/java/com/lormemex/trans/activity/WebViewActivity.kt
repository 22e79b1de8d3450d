/*
 * Shows one web page inside the app. The url extra is loaded into a WebView with JavaScript and
 * DOM storage on, and the title extra fills the top bar. The back button walks back through the
 * page history before it closes the screen.
 */
package com.lormemex.trans.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lormemex.trans.R

/**
 * 内置网页页面
 *
 * Extras: "url" (the page to load) and "title" (shown in the top bar).
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var backButton: ImageView
    private lateinit var titleLabel: TextView
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        backButton = findViewById(R.id.backButton)
        titleLabel = findViewById(R.id.titleLabel)
        webView = findViewById(R.id.webView)

        // A missing title extra gives an empty bar.
        titleLabel.text = intent.getStringExtra("title") ?: ""

        // 返回：网页可后退时先后退，否则关闭页面
        backButton.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links open inside this WebView instead of an outside browser.
        webView.webViewClient = WebViewClient()

        val url = intent.getStringExtra("url")
        // With no url, or an empty one, nothing is loaded and the back button simply closes the
        // screen.
        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, so its page and resources are released
        // while the activity still exists.
        webView.destroy()
        super.onDestroy()
    }
}
