/*
 * Starts WebViewActivity with the url and title extras that it reads. The agreement and policy
 * helpers are openUrl with fixed addresses and titles.
 */
package com.lormemex.trans.utils

import android.content.Context
import android.content.Intent
import com.lormemex.trans.activity.WebViewActivity

/**
 * 打开内置网页（WebViewActivity）
 */
object WebViewUtils {

    private const val USER_AGREEMENT_URL = "https://www.vendor.example/user-agreement"
    private const val PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy"

    /**
     * 打开用户协议
     */
    fun openUserAgreement(context: Context) {
        openUrl(context, USER_AGREEMENT_URL, "用户协议")
    }

    /**
     * 打开隐私政策
     */
    fun openPrivacyPolicy(context: Context) {
        openUrl(context, PRIVACY_POLICY_URL, "隐私政策")
    }

    /**
     * 用内置网页打开任意链接
     */
    fun openUrl(context: Context, url: String, title: String) {
        val intent = Intent(context, WebViewActivity::class.java).apply {
            // The keys url and title must match the names WebViewActivity reads in onCreate.
            putExtra("url", url)
            putExtra("title", title)
        }
        context.startActivity(intent)
    }
}
