package com.lormemex.trans.manager

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 SDK 初始化管理
 */
object WeChatManager {

    private var wxApi: IWXAPI? = null
    private var appId: String? = null

    /** 占位 AppId */
    const val PLACEHOLDER_APP_ID = "wxSampleAppId"

    /**
     * 初始化微信 SDK
     * @param context 可为 Application Context
     * @param newAppId 微信开放平台申请的 AppId，为空时不初始化
     */
    @Synchronized
    fun init(context: Context, newAppId: String): IWXAPI? {
        // A blank id returns null and leaves any earlier API in place.
        if (newAppId.isBlank()) return null
        val trimmed = newAppId.trim()
        // The same trimmed id returns the existing API; a different id creates and registers a new
        // one.
        if (wxApi != null && appId == trimmed) return wxApi
        appId = trimmed
        wxApi = WXAPIFactory.createWXAPI(context.applicationContext, trimmed, true).apply {
            registerApp(trimmed)
        }
        return wxApi
    }

    fun getApi(): IWXAPI? = wxApi

    fun isWeChatInstalled(): Boolean {
        // Reports false until init has succeeded.
        val api = wxApi ?: return false
        // Minimum supported WeChat API level
        return api.isWXAppInstalled && api.wxAppSupportAPI >= 570425345
    }
}
