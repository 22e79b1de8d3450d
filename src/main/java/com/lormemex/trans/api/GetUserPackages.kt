package com.lormemex.trans.api

import com.lormemex.trans.api.model.UserPackagesResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 获取用户购买列表接口
 * GET /api/v1/user/packages?limit=...&offset=...
 * 需要认证（JWT）
 * 
 * @param limit 每页数量
 * @param offset 偏移量
 * @param token JWT token
 * @return 成功时返回 UserPackagesResponse，失败时返回 Result.failure
 */
suspend fun ApiService.getUserPackages(
    limit: Int = 50,
    offset: Int = 0,
    token: String?
): Result<UserPackagesResponse> = withContext(Dispatchers.IO) {
    try {
        // With the defaults, this requests the first page of 50 items.
        val url = "https://api.service.example/api/v1/user/packages?limit=$limit&offset=$offset"
        
        // 构建请求
        val requestBuilder = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $token")
        
        val request = requestBuilder.build()
        
        // 发送请求
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string()
        
        if (response.isSuccessful && responseBody != null) {
            // Parse errors are wrapped with their own prefix so they can be told apart from
            // transport errors caught below.
            try {
                // 解析响应
                val packagesResponse = gson.fromJson(responseBody, UserPackagesResponse::class.java)
                Result.success(packagesResponse)
            } catch (e: Exception) {
                Result.failure(Exception("解析响应失败: ${e.message}"))
            }
        } else {
            // When the body is absent the message falls back to the status, e.g. "请求失败: 404".
            val errorMsg = responseBody ?: "请求失败: ${response.code}"
            if (response.code == 401) {
                // Unlike the billing calls, the 401 keeps the server's body text as its message.
                Result.failure(UnauthorizedException(errorMsg, response.code))
            } else {
                Result.failure(Exception(errorMsg))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
