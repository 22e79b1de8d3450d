package com.lormemex.trans.api

import com.lormemex.trans.api.model.BillingEndResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 计费结束接口
 * POST /api/v1/billing/end/:id
 * 
 * @param sessionId 会话ID（路径参数）
 * @param token JWT token
 * @return 成功时返回 BillingEndResponse，失败时返回 Result.failure
 */
suspend fun ApiService.endBilling(
    sessionId: String,
    token: String?
): Result<BillingEndResponse> = withContext(Dispatchers.IO) {
    try {
        // sessionId is placed into the path exactly as given.
        val url = "https://api.service.example/api/v1/billing/end/$sessionId"
        
        // 构建请求（POST 请求，请求体为空）
        val requestBuilder = Request.Builder()
            .url(url)
            .post("".toRequestBody(mediaType))
        
        // 如果提供了 token，添加 Authorization header
        if (!token.isNullOrEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        
        val request = requestBuilder.build()
        
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string()
        
        // Unlike the heartbeat, the body's own code is not checked here. Any 2xx status with a
        // body counts as success.
        if (response.isSuccessful && responseBody != null) {
            val endResponse = gson.fromJson(responseBody, BillingEndResponse::class.java)
            Result.success(endResponse)
        } else {
            val errorMsg = responseBody ?: "请求失败: ${response.code}"
            // A 401 maps to UnauthorizedException with a fixed message, and other failures carry
            // the body text.
            if (response.code == 401) {
                Result.failure(UnauthorizedException("未授权，请先登录", response.code))
            } else {
                Result.failure(Exception(errorMsg))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
