/*
 * Runs one billing heartbeat for the given billing id. It takes the token and API service from the
 * activity and logs success. On failure it hands the error back to the activity on its UI thread.
 */
package com.lormemex.trans.activity

import com.lormemex.trans.api.BillingException
import com.lormemex.trans.api.UnauthorizedException

/**
 * 计费心跳任务
 */
class BillingHeartbeatTask(
    private val activity: ConversationTranslationActivity,
    private val billingId: String
) {
    suspend fun run() {
        val token = activity.userManager.getToken()
        val apiService = activity.apiService
        val heartbeatResult = apiService.billingHeartbeat(billingId, token)
        if (heartbeatResult.isSuccess) {
            println("✅ 计费心跳成功")
        }
        heartbeatResult.onFailure { error ->
            println("❌ 计费心跳失败: ${error.message}")
            // Only a BillingException with code 4002 leads to the insufficient-balance handling,
            // which receives its response. Any other billing error is only logged.
            if (error is BillingException && error.code == 4002) {
                // run() is a suspend function whose thread is set by the caller, so the activity's
                // UI calls are posted through runOnUiThread.
                activity.runOnUiThread {
                    activity.handleInsufficientBalance(error.response)
                }
            } else if (error is UnauthorizedException) {
                activity.runOnUiThread {
                    println("⚠️ 计费心跳未授权，需要登录")
                    activity.showLoginActivity()
                }
            }
        }
    }
}
