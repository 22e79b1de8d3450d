/*
 * Adds default JSON and client-identity headers to each outgoing OkHttp request, then logs the
 * request and its response at debug level. intercept copies the request, adds each header only
 * when the caller has not set it, logs the rebuilt request, proceeds down the chain, then logs and
 * returns the response unchanged. Client headers are added only when a Context was supplied.
 */
package com.lormemex.trans.api

import android.content.Context
import android.util.Log
import com.lormemex.trans.utils.DeviceInfoUtils
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * API请求拦截器：统一注入常用请求头，并打印请求/响应日志。
 */
class ApiRequestInterceptor(
    private val context: Context?
) : Interceptor {

    companion object {
        private const val TAG = "ApiRequest"
        /**
         * Caps both the response bytes peeked for logging and the characters of any logged body.
         */
        private const val MAX_LOG_CHAR = 4096
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()

        // Headers are added only when absent, so caller-supplied values win and no duplicate
        // header is sent.
        if (original.header("Content-Type") == null) {
            builder.addHeader("Content-Type", "application/json")
        }
        if (original.header("Accept") == null) {
            builder.addHeader("Accept", "application/json")
        }
        context?.let { ctx ->
            if (original.header("X-Client-Platform") == null) {
                builder.addHeader("X-Client-Platform", "android")
            }
            if (original.header("X-App-Version") == null) {
                builder.addHeader("X-App-Version", DeviceInfoUtils.getAppVersion(ctx))
            }
            if (original.header("X-Device-Model") == null) {
                builder.addHeader("X-Device-Model", DeviceInfoUtils.getDeviceModel())
            }
            if (original.header("X-OS-Version") == null) {
                builder.addHeader("X-OS-Version", "Android ${DeviceInfoUtils.getOsVersion()}")
            }
        }

        val request = builder.build()

        // Logging happens after build so the injected headers appear in the log.
        logRequest(request)

        val response = chain.proceed(request)
        logResponse(response)
        return response
    }

    private fun logRequest(request: Request) {
        val method = request.method
        val url = request.url.toString()
        // 日志中隐藏 Authorization 头的值
        val headers = request.headers.toMultimap().mapValues { (name, values) ->
            if (name.equals("Authorization", ignoreCase = true)) listOf("***") else values
        }
        val body = request.body?.let { body ->
            try {
                val buffer = Buffer()
                // The body is written into a separate buffer, and readUtf8 decodes it as UTF-8
                // whatever the content type.
                body.writeTo(buffer)
                buffer.readUtf8()
            } catch (error: IOException) {
                "无法读取请求体: ${error.message}"
            }
        } ?: "无请求体"

        Log.d(TAG, buildString {
            appendLine("➡️ Request: $method $url")
            appendLine("Headers: $headers")
            appendLine("Body: ${truncate(body)}")
        })
    }

    private fun logResponse(response: Response) {
        val url = response.request.url.toString()
        val code = response.code
        val message = response.message
        // peekBody copies up to 4096 bytes without consuming the real body, so the caller can
        // still read it.
        val body = response.peekBody(MAX_LOG_CHAR.toLong()).string()

        Log.d(TAG, buildString {
            appendLine("⬅️ Response: [$code] $message for $url")
            appendLine("Body: ${truncate(body)}")
        })
    }

    private fun truncate(content: String?): String {
        if (content == null) return "null"
        // For a 5000-character body, the first 4096 characters are kept and the truncation marker
        // is appended.
        return if (content.length <= MAX_LOG_CHAR) content else content.substring(0, MAX_LOG_CHAR) + "…(truncated)"
    }
}
