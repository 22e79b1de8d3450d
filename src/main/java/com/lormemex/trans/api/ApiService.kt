/*
 * Wraps the backend's HTTP JSON API as suspend functions that each build one OkHttp request, run
 * it blocking on the IO dispatcher, and return a Kotlin Result instead of throwing. Callers first
 * run init with a Context, then get the single shared instance through getInstance; the instance's
 * OkHttpClient, Gson and JSON media type are shared by every call. Each method serializes its
 * request object, or a session_id map, into the body and adds a Bearer header when it is given a
 * non-empty token. A 2xx reply with a body is parsed into the method's model. Non-2xx replies,
 * missing bodies and thrown exceptions become failures; some methods turn HTTP 401 into
 * UnauthorizedException, and two billing calls also reject a body code other than 200.
 */
package com.lormemex.trans.api

import android.content.Context

import com.google.gson.Gson
import com.lormemex.trans.api.model.AlipayParamsResponse
import com.lormemex.trans.api.model.BillingEndResponse
import com.lormemex.trans.api.model.BillingHeartbeatResponse
import com.lormemex.trans.api.model.BillingStartRequest
import com.lormemex.trans.api.model.BillingStartResponse
import com.lormemex.trans.api.model.CodeLoginRequest
import com.lormemex.trans.api.model.CodeLoginResponse
import com.lormemex.trans.api.model.ConfigResponse
import com.lormemex.trans.api.model.ExchangeCodeRequest
import com.lormemex.trans.api.model.ExchangeCodeResponse
import com.lormemex.trans.api.model.GoogleLoginRequest
import com.lormemex.trans.api.model.LanguageListResponse
import com.lormemex.trans.api.model.PaymentParamsRequest
import com.lormemex.trans.api.model.PaymentParamsResponse
import com.lormemex.trans.api.model.ProductResponse
import com.lormemex.trans.api.model.SendCodeRequest
import com.lormemex.trans.api.model.SendCodeResponse
import com.lormemex.trans.api.model.UserPackagesResponse
import com.lormemex.trans.api.model.UserProfileResponse
import com.lormemex.trans.api.model.WechatLoginRequest

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only the companion can construct this class; the context passed in reaches only the request
 * interceptor, and it is null when init has not run yet.
 */
class ApiService private constructor(context: Context?) {

    /**
     * One client serves every endpoint, so OkHttp's connection pool and the interceptor apply to
     * all calls; connect, read and write each give up after 30 seconds, and the methods' catch
     * blocks return that timeout as a failed Result.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(ApiRequestInterceptor(context))
        .build()

    /**
     * Used both to write request bodies and to read every response model; it is never reconfigured
     * after creation.
     */
    private val gson = Gson()
    /**
     * Content type attached to every JSON body built here; GET requests carry no body and do not
     * use it.
     */
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Holds the process-wide base URL, the lazily created singleton and the application context it
     * is built with.
     */
    companion object {
        /** 后端地址：系统属性 api.base.url，默认正式地址；启动与测试指向本机服务 */
        @Volatile
        var baseUrl: String = System.getProperty("api.base.url", "https://api.translator.example")
        // A getter rather than a stored copy, so each request reads baseUrl at the moment it
        // builds its URL; changing baseUrl at runtime redirects later calls without recreating the
        // instance.
        private val BASE_URL get() = baseUrl
        
        // Written once, under the lock in getInstance; @Volatile lets the unlocked first check see
        // a fully published instance.
        @Volatile
        private var instance: ApiService? = null
        
        // Set by init and read only when the singleton is first created.
        @Volatile
        private var appContext: Context? = null
        
        /**
         * 获取 ApiService 实例（单例模式）
         * 自动使用已初始化的 Context
         */
        fun getInstance(): ApiService {
            // Double-checked locking: the fast path returns the existing instance without locking,
            // and the second check inside synchronized stops two threads that both saw null from
            // building two clients.
            return instance ?: synchronized(this) {
                // The context is captured here only once, so init must run before the first
                // getInstance for the interceptor to receive it; an init call made after the
                // instance exists does not change that instance.
                instance ?: ApiService(appContext).also { instance = it }
            }
        }
        
        /**
         * 初始化 ApiService（设置 Context）
         */
        fun init(context: Context) {
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not held by the singleton.
            appContext = context.applicationContext
        }
        
    }

    /**
     * Posts the serialized SendCodeRequest and parses a 2xx body as SendCodeResponse. On a non-2xx
     * status the failure message is the raw server body, or "请求失败: <code>" when there is none; for
     * example, a 500 with no body gives "请求失败: 500". Network and JSON errors thrown inside the try
     * are returned as the failure instead of propagating.
     */
    suspend fun sendCode(request: SendCodeRequest): Result<SendCodeResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/auth/send-code")
                .post(body)
                .build()

            // execute() blocks the thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(httpRequest).execute()
            // string() reads the body once; later branches reuse this value rather than reading
            // the response again.
            val responseBody = response.body?.string()
            
            // A 2xx status with no body falls to the failure branch, so a success here always
            // carries a parsed object.
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, SendCodeResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same flow as sendCode against the code-login endpoint. There is no special 401 handling, so
     * a rejected code arrives as a plain Exception holding the server's body text.
     */
    suspend fun codeLogin(request: CodeLoginRequest): Result<CodeLoginResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/auth/code-login")
                .post(body)
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, CodeLoginResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends the WeChat login request and parses the reply into the same CodeLoginResponse type
     * that code login uses, so callers can handle every login path with one response model.
     */
    suspend fun wechatLogin(request: WechatLoginRequest): Result<CodeLoginResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/auth/wechat-login")
                .post(body)
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, CodeLoginResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Google counterpart of wechatLogin; request and response handling match it apart from the
     * endpoint path.
     */
    suspend fun googleLogin(request: GoogleLoginRequest): Result<CodeLoginResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/auth/google-login")
                .post(body)
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, CodeLoginResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches the profile with an optional bearer token. Unlike the login calls, it turns a 401
     * into UnauthorizedException with a fixed message and the status code, so callers can tell a
     * missing or rejected login from other errors. The server's body is not kept in that case.
     */
    suspend fun getUserProfile(token: String?): Result<UserProfileResponse> = withContext(Dispatchers.IO) {
        try {
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/user/profile")
                .get()
                .apply {
                    // A null or empty token sends the request with no Authorization header at all.
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, UserProfileResponse::class.java)
                Result.success(result)
            } else {
                // Computed before the 401 check but used only for non-401 failures.
                val errorMessage = responseBody ?: "请求失败: ${response.code}"
                if (response.code == 401) {
                    Result.failure(UnauthorizedException("未授权，请先登录", response.code))
                } else {
                    Result.failure(Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Paged list of the user's packages. limit and offset go into the query string as given; for
     * example, limit 20 and offset 40 request "?limit=20&offset=40". No range check is made, so
     * values reach the server unchanged.
     */
    suspend fun getUserPackages(token: String?, limit: Int = 20, offset: Int = 0): Result<UserPackagesResponse> = withContext(Dispatchers.IO) {
        try {
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/user/packages?limit=$limit&offset=$offset")
                .get()
                .apply {
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, UserPackagesResponse::class.java)
                Result.success(result)
            } else {
                val errorMessage = responseBody ?: "请求失败: ${response.code}"
                if (response.code == 401) {
                    Result.failure(UnauthorizedException("未授权，请先登录", response.code))
                } else {
                    Result.failure(Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Product list for one platform, sent without a token. The platform string is placed in the
     * query without encoding and defaults to "android".
     */
    suspend fun getProducts(platform: String = "android"): Result<ProductResponse> = withContext(Dispatchers.IO) {
        try {
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/products?platform=$platform")
                .get()
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, ProductResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Posts payment parameters with an optional token and returns the parsed
     * PaymentParamsResponse. Failures keep the server body text and have no separate 401 case.
     */
    suspend fun getPaymentParams(request: com.lormemex.trans.api.model.PaymentParamsRequest, token: String?): Result<com.lormemex.trans.api.model.PaymentParamsResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/payment/app/params")
                .post(body)
                .apply {
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, com.lormemex.trans.api.model.PaymentParamsResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Posts to the same path as getPaymentParams with the same request type, but parses the reply
     * as AlipayParamsResponse, so the caller picks the method that matches the response shape it
     * expects.
     */
    suspend fun getAlipayParams(request: com.lormemex.trans.api.model.PaymentParamsRequest, token: String?): Result<com.lormemex.trans.api.model.AlipayParamsResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/payment/app/params")
                .post(body)
                .apply {
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, com.lormemex.trans.api.model.AlipayParamsResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Opens a billing session. Success needs both a 2xx status and code 200 inside the body. A 2xx
     * reply with any other body code becomes BillingStartException carrying the message, that code
     * and the whole parsed response, so callers can read its details.
     */
    suspend fun startBilling(request: BillingStartRequest, token: String?): Result<BillingStartResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/billing/start")
                .post(body)
                .apply {
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, BillingStartResponse::class.java)
                
                // The HTTP status alone does not decide success here; the JSON code field must
                // also be 200.
                if (result.code == 200) {
                    Result.success(result)
                } else {
                    Result.failure(BillingStartException(result.message, result.code, result))
                }
            } else {
                val errorMessage = responseBody ?: "请求失败: ${response.code}"
                if (response.code == 401) {
                    Result.failure(UnauthorizedException("未授权，请先登录", response.code))
                } else {
                    Result.failure(Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends a heartbeat for the session named by sessionId, wrapping it in a one-key JSON object
     * under "session_id" rather than a model class.
     */
    suspend fun billingHeartbeat(sessionId: String?, token: String?): Result<BillingHeartbeatResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(mapOf("session_id" to sessionId))
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/billing/heartbeat")
                .post(body)
                .apply {
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, BillingHeartbeatResponse::class.java)
                // A 2xx reply can still refuse the heartbeat (e.g. 4002, balance used up): any body
                // code other than 200 becomes BillingException carrying the parsed response.
                if (result.code == 200) {
                    Result.success(result)
                } else {
                    Result.failure(BillingException(result.message, result.code, result))
                }
            } else {
                // Non-2xx handling matches startBilling: a 401 becomes UnauthorizedException, and
                // any other status becomes a plain Exception with the body text.
                val errorMessage = responseBody ?: "请求失败: ${response.code}"
                if (response.code == 401) {
                    Result.failure(UnauthorizedException("未授权，请先登录", response.code))
                } else {
                    Result.failure(Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Closes the billing session with the same session_id body as the heartbeat. Unlike start and
     * heartbeat, it does not check the body code, so any 2xx reply with a parseable body is
     * returned as success and callers must read its fields themselves.
     */
    suspend fun endBilling(sessionId: String?, token: String?): Result<BillingEndResponse> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = gson.toJson(mapOf("session_id" to sessionId))
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/billing/end")
                .post(body)
                .apply {
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, BillingEndResponse::class.java)
                Result.success(result)
            } else {
                val errorMessage = responseBody ?: "请求失败: ${response.code}"
                if (response.code == 401) {
                    Result.failure(UnauthorizedException("未授权，请先登录", response.code))
                } else {
                    Result.failure(Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取源语言列表
     */
    suspend fun getSourceLanguages(): Result<LanguageListResponse> = withContext(Dispatchers.IO) {
        // Unauthenticated GET: a 2xx body is parsed as LanguageListResponse, and other statuses
        // become a failure with the body text.
        try {
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/languages/source")
                .get()
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, LanguageListResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取目标语言列表
     */
    suspend fun getTargetLanguages(): Result<LanguageListResponse> = withContext(Dispatchers.IO) {
        // Same flow as getSourceLanguages, for target languages.
        try {
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/languages/target")
                .get()
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                // 打印原始 JSON 响应
                println("=== 目标语言 API 响应 ===")
                // take(500) limits the printed text to the first 500 characters, however large the
                // list is.
                println(responseBody.take(500)) // 打印前500字符
                println("======================")
                
                val result = gson.fromJson(responseBody, LanguageListResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取配置
     */
    suspend fun getConfigs(): Result<ConfigResponse> = withContext(Dispatchers.IO) {
        // Fetches configuration without a token; handling matches the language-list calls.
        try {
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/configs")
                .get()
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, ConfigResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(Exception(responseBody ?: "请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 兑换兑换码
     */
    suspend fun exchangeCode(request: ExchangeCodeRequest, token: String?): Result<ExchangeCodeResponse> = withContext(Dispatchers.IO) {
        // Redeems an exchange code. Unlike the other methods, it parses the body even for non-2xx
        // statuses, so errors the server reports in JSON can reach the caller as a success whose
        // fields describe the error.
        try {
            val jsonBody = gson.toJson(request)
            val body = jsonBody.toRequestBody(mediaType)
            
            val httpRequest = Request.Builder()
                .url("$BASE_URL/api/v1/user/exchange")
                .post(body)
                .apply {
                    if (token != null && token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = client.newCall(httpRequest).execute()
            val responseBody = response.body?.string()
            
            // Without a body there is nothing to parse, so the status alone decides between
            // UnauthorizedException and a generic failure.
            if (responseBody == null) {
                val errorMessage = "请求失败: ${response.code}"
                // 检查是否是 401 错误
                if (response.code == 401) {
                    Result.failure(UnauthorizedException("未授权，请先登录", response.code))
                } else {
                    Result.failure(Exception(errorMessage))
                }
            } else {
                // 先尝试解析 JSON，无论 HTTP 状态码如何
                try {
                    // If parsing throws, this inner catch decides the result instead of the outer
                    // one. A 401 with a non-JSON body still becomes UnauthorizedException with the
                    // fixed message, and any other status fails with the raw body text.
                    val result = gson.fromJson(responseBody, ExchangeCodeResponse::class.java)
                    // 如果成功解析且 HTTP 状态码是成功的，返回成功
                    if (response.isSuccessful) {
                        Result.success(result)
                    } else {
                        // HTTP 状态码不是成功，但 JSON 解析成功
                        val errorMessage = result.message ?: "请求失败: ${response.code}"
                        // 检查 HTTP 状态码是否是 401
                        if (response.code == 401) {
                            Result.failure(UnauthorizedException(errorMessage, response.code))
                        } else {
                            // For example, a 400 reply whose JSON parses becomes Result.success
                            // with that response, while a 401 reply whose JSON message is "X"
                            // becomes UnauthorizedException("X", 401).
                            Result.success(result) // 返回解析后的响应
                        }
                    }
                } catch (e: Exception) {
                    // JSON 解析失败，检查 HTTP 状态码
                    if (response.code == 401) {
                        Result.failure(UnauthorizedException("未授权，请先登录", response.code))
                    } else {
                        // JSON 解析失败且不是 401，返回错误
                        Result.failure(Exception(responseBody))
                    }
                }
            }
        } catch (e: Exception) {
            // Only errors from building or executing the request, or from reading its body, reach
            // here, because the inner catch handles parse errors.
            Result.failure(e)
        }
    }

}
