package com.lormemex.trans.api

import com.lormemex.trans.api.model.UserProfileResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 获取用户个人信息接口
 * GET /api/v1/user/profile
 * 
 * @param token JWT token
 * @return 成功时返回 UserProfileResponse，失败时返回 Result.failure
 */
suspend fun ApiService.getUserProfile(
    token: String?
): Result<UserProfileResponse> = withContext(Dispatchers.IO) {
    // Network and parse errors thrown inside this block are returned as Result.failure instead of
    // being thrown.
    try {
        val url = "https://api.service.example/api/v1/user/profile"
        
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
            // 解析响应
            val profileResponse = gson.fromJson(responseBody, UserProfileResponse::class.java)
            println(responseBody)
            Result.success(profileResponse)
        } else {
            // A 401 is not told apart here, so callers receive a plain Exception with the body
            // text or the status code.
            val errorMsg = responseBody ?: "请求失败: ${response.code}"
            Result.failure(Exception(errorMsg))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
