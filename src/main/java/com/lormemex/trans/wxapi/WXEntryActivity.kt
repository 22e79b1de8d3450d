package com.lormemex.trans.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lormemex.trans.BuildConfig
import com.lormemex.trans.manager.WeChatManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调页面：WeChat starts this activity with its answer to a login request.
 *
 * A successful SendAuth answer is handed to LoginActivity as the LocalBroadcast
 * "com.lormemex.trans.WECHAT_LOGIN_SUCCESS" with extra "code"; the activity then closes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWeChatIntent(intent)
    }

    private fun handleWeChatIntent(intent: Intent?) {
        val api = WeChatManager.getApi() ?: WeChatManager.init(this, BuildConfig.WECHAT_APP_ID)
        if (api == null || intent == null) {
            Log.e(TAG, "无法处理微信回调")
            finish()
            return
        }
        // handleIntent returns false when the intent carries no WeChat answer.
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "微信回调: errCode=${resp?.errCode}")
        if (resp is SendAuth.Resp && resp.errCode == 0) {
            val broadcast = Intent("com.lormemex.trans.WECHAT_LOGIN_SUCCESS").apply {
                putExtra("code", resp.code)
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
        }
        finish()
    }
}
