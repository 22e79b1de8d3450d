package com.lormemex.trans.api

import com.lormemex.trans.api.model.ProductResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 获取产品列表接口
 * GET /api/v1/products?platform=android
 * 
 * @param platform 平台名称（作为查询参数）
 * @return 成功时返回 ProductResponse，失败时返回 Result.failure
 */
suspend fun ApiService.getProducts(
    platform: String
): Result<ProductResponse> = withContext(Dispatchers.IO) {
    // This call sends no Authorization header, and every failure, including a 401, comes back as a
    // plain Exception.
    try {
        // 构建 URL，将 platform 作为查询参数
        val url = "https://api.service.example/api/v1/products?platform=$platform"
        
        // 构建请求
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string()
        
        if (response.isSuccessful && responseBody != null) {
            // 解析响应
            val productResponse = gson.fromJson(responseBody, ProductResponse::class.java)
            Result.success(productResponse)
        } else {
            // Falls back to the status code only when there is no body, e.g. "请求失败: 500".
            val errorMsg = responseBody ?: "请求失败: ${response.code}"
            Result.failure(Exception(errorMsg))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
