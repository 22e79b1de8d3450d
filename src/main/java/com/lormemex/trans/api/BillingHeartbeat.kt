package com.lormemex.trans.api

import com.lormemex.trans.api.model.BillingHeartbeatRequest
import com.lormemex.trans.api.model.BillingHeartbeatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 计费心跳接口
 * POST /api/v1/billing/heartbeat
 * 
 * @param sessionId 会话ID
 * @param token JWT token
 * @return 成功时返回 BillingHeartbeatResponse，失败时返回 Result.failure
 */
suspend fun ApiService.billingHeartbeat(
    sessionId: String,
    token: String?
): Result<BillingHeartbeatResponse> = withContext(Dispatchers.IO) {
    try {
        val url = "https://api.service.example/api/v1/billing/heartbeat"
        
        // 构建请求体
        val request = BillingHeartbeatRequest(sessionId = sessionId)
        val jsonBody = gson.toJson(request)
        
        val requestBody = jsonBody.toRequestBody(mediaType)
        
        // 构建请求
        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .post(requestBody)
        
        // 如果提供了 token，添加 Authorization header
        if (!token.isNullOrEmpty()) {
            // A null or empty token sends the request without an Authorization header.
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        
        val request_obj = requestBuilder.build()
        
        // 发送请求
        val response = client.newCall(request_obj).execute()
        // string() reads the whole body and closes it, so the body can only be read once.
        val responseBody = response.body?.string()
        
        if (response.isSuccessful && responseBody != null) {
            // 解析响应
            val billingResponse = gson.fromJson(responseBody, BillingHeartbeatResponse::class.java)
            // A successful HTTP status is not enough. The body's own code must also be 200,
            // otherwise the failure carries the parsed response in a BillingException.
            if (billingResponse.code == 200) {
                Result.success(billingResponse)
            } else {
                Result.failure(BillingException(billingResponse.message, billingResponse.code, billingResponse))
            }
        } else {
            // The server's body text becomes the message when present, otherwise the status is
            // used, e.g. "请求失败: 503". A 401 gets a fixed message instead.
            val errorMsg = responseBody ?: "请求失败: ${response.code}"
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
