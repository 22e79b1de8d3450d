/*
 * Manages one WebSocket session to a conversation translation service. connect builds the URL from
 * configuration, opens the socket and starts a 30-second timer. When the socket opens, the
 * listener marks the manager connected and sends a JSON payload with the two languages. After
 * that, sendAudioData and sendTextData push binary or text frames. Incoming text frames become
 * ConversationTranslationResult objects or error notices, and results reach a single delegate
 * through coroutines on the Main scope. Socket state is shared between OkHttp's listener thread
 * and the callers.
 */
package com.lormemex.trans.manager

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

// 对话翻译WebSocket连接管理器
class ConversationTranslationManager(private val context: Context? = null) {
    
    // Written by OkHttp's listener thread and read by the main thread's send methods.
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var isConnected = false
    @Volatile private var currentSessionId: String? = null
    /**
     * Both languages are read when the socket opens, to build the payload, and again as fallbacks
     * when a translation message omits its own languages.
     */
    private var sourceLanguage: String = "zh-CN"
    private var targetLanguage: String = "en-US"
    
    /**
     * Measured in seconds; the timer multiplies it by 1000, so the delay is 30000 ms, which
     * matches the client's 30-second connect timeout.
     */
    private val connectionTimeout = 30L // 30秒
    private var connectionTimeoutJob: Job? = null
    
    /**
     * One client serves every connect call; cleanup shuts down its dispatcher executor.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * The SupervisorJob keeps a failed child coroutine, such as a throwing delegate callback, from
     * cancelling the scope and its other pending callbacks.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * While null, every delegate notification launched below does nothing.
     */
    private var delegate: ConversationTranslationManagerDelegate? = null
    
    /**
     * 获取WebSocket URL
     * 优先从配置中获取，如果没有则使用默认值
     */
    private fun getWebSocketURL(): String {
        // 从翻译API URL配置中获取，如果不存在则使用默认值
        val translationApiUrl = context?.let { ConfigManager.getInstance(it).getConfig("translation_api_url", "") } ?: ""
        
        // 提取域名部分（去掉协议前缀）
        val domain = if (translationApiUrl.isNotEmpty()) {
            var cleanUrl = translationApiUrl.trim()
            // 移除协议前缀
            when {
                cleanUrl.startsWith("wss://") -> cleanUrl = cleanUrl.substring(6)
                cleanUrl.startsWith("ws://") -> cleanUrl = cleanUrl.substring(5)
                cleanUrl.startsWith("https://") -> cleanUrl = cleanUrl.substring(8)
                cleanUrl.startsWith("http://") -> cleanUrl = cleanUrl.substring(7)
            }
            cleanUrl
        } else {
            "api.translation.example" // 默认域名
        }
        
        val baseURL = if (domain.startsWith("wss://") || domain.startsWith("ws://")) {
            "$domain/api/websocket/auto-translate"
        } else {
            "wss://$domain/api/websocket/auto-translate"
        }
        
        return baseURL
    }
    
    /**
     * 连接到对话翻译WebSocket
     */
    fun connect(sessionId: String) {
        // isConnected turns true only in onOpen, so a call made while a handshake is still pending
        // passes this check and starts a second socket that replaces the first.
        if (isConnected) {
            Log.d("ConversationTranslationManager", "已经连接到翻译服务，跳过重复连接")
            return
        }
        
        // The session id is only stored and exposed through getCurrentSessionId; it is not part of
        // the request or the initialization payload.
        currentSessionId = sessionId
        
        val webSocketURL = getWebSocketURL()
        Log.d("ConversationTranslationManager", "使用WebSocket URL: $webSocketURL")
        
        val request = Request.Builder()
            .url(webSocketURL)
            .build()
        
        Log.d("ConversationTranslationManager", "创建WebSocket连接到: $webSocketURL")
        
        // OkHttp runs these listener callbacks on its own background thread, so every delegate
        // call is posted through the Main scope. A socket that disconnect, the timeout or a newer
        // connect has replaced is no longer this.webSocket, and its open, close and failure are
        // ignored. The socket is kept under the lock that isCurrent takes, so a socket that answers
        // before newWebSocket returns is still recognised as this connect's.
        synchronized(this) { webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!isCurrent(webSocket)) return
                Log.d("ConversationTranslationManager", "WebSocket连接成功")
                isConnected = true
                stopConnectionTimeoutTimer()
                
                // 发送初始化请求
                sendInitializationPayload()
                
                // This is launched after the payload send attempt, so didConnect is reported even
                // when that send failed.
                scope.launch {
                    delegate?.conversationTranslationManagerDidConnect()
                }
            }
            
            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d("ConversationTranslationManager", "收到文本消息: $text")
                // Runs on OkHttp's thread; handleTranslationMessage moves each delegate call onto
                // the Main scope.
                handleTranslationMessage(text)
            }
            
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                Log.d("ConversationTranslationManager", "收到二进制数据: ${bytes.size} bytes")
            }
            
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("ConversationTranslationManager", "WebSocket连接正在关闭 - 代码: $code, 原因: $reason")
                // Replying with code 1000 completes the close handshake, after which OkHttp calls
                // onClosed.
                webSocket.close(1000, null)
            }
            
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!isCurrent(webSocket)) return
                Log.d("ConversationTranslationManager", "WebSocket连接已关闭 - 代码: $code, 原因: $reason")
                isConnected = false
                currentSessionId = null
                stopConnectionTimeoutTimer()
                
                scope.launch {
                    delegate?.conversationTranslationManagerDidDisconnect()
                }
            }
            
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!isCurrent(webSocket)) return
                Log.e("ConversationTranslationManager", "WebSocket连接失败", t)
                isConnected = false
                currentSessionId = null
                stopConnectionTimeoutTimer()
                
                scope.launch {
                    delegate?.conversationTranslationManagerDidFailToConnect(t)
                }
            }
        }) }
        
        // 启动连接超时
        startConnectionTimeoutTimer()
    }
    
    private fun isCurrent(socket: WebSocket) = synchronized(this) { socket === webSocket }
    
    /**
     * 断开WebSocket连接
     */
    fun disconnect() {
        stopConnectionTimeoutTimer()
        
        // Without an open connection a pending handshake is cancelled and no disconnect callback
        // is sent.
        if (!isConnected) {
            // cancel drops a pending handshake, and clearing the reference makes that socket's
            // later failure callback fail isCurrent.
            webSocket?.cancel()
            webSocket = null
            return
        }
        
        // The reference is cleared before this socket's onClosed arrives, so that callback fails
        // isCurrent and the delegate receives only the disconnect launched below.
        webSocket?.close(1000, "正常关闭")
        webSocket = null
        isConnected = false
        currentSessionId = null
        
        scope.launch {
            delegate?.conversationTranslationManagerDidDisconnect()
        }
    }
    
    /**
     * 设置语言参数
     */
    fun setLanguageParameters(source: String, target: String) {
        // The new values reach the server only in the payload sent at the next onOpen, so they
        // have no effect on a session that is already open.
        this.sourceLanguage = source
        this.targetLanguage = target
        
        Log.d("ConversationTranslationManager", "语言参数已设置 - 源语言: $source, 目标语言: $target")
    }
    
    /**
     * 发送音频数据
     */
    fun sendAudioData(data: ByteArray) {
        // isConnected and webSocket are both checked, because the timeout and disconnect clear the
        // socket on their own schedules.
        if (!isConnected || webSocket == null) {
            val error = Exception("未连接到翻译服务")
            Log.e("ConversationTranslationManager", "发送音频数据失败 - 未连接到翻译服务")
            scope.launch {
                delegate?.conversationTranslationManagerDidFailToSendData(error)
            }
            return
        }
        
        // send returns false when the frame cannot be queued, for example on a closing socket, and
        // that case is reported as a send failure.
        val success = webSocket?.send(ByteString.of(*data))
        if (success == true) {
            scope.launch {
                delegate?.conversationTranslationManagerDidSendData(data.size)
            }
        } else {
            val error = Exception("音频数据发送失败")
            scope.launch {
                delegate?.conversationTranslationManagerDidFailToSendData(error)
            }
        }
    }
    
    /**
     * 发送文本数据到WebSocket
     */
    fun sendTextData(text: String) {
        if (!isConnected || webSocket == null) {
            val error = Exception("未连接到翻译服务")
            Log.e("ConversationTranslationManager", "发送文本数据失败 - 未连接到翻译服务")
            scope.launch {
                delegate?.conversationTranslationManagerDidFailToSendData(error)
            }
            return
        }
        
        val success = webSocket?.send(text)
        if (success == true) {
            scope.launch {
                // This reports characters, not bytes: "你好" reports 2 although it is 6 bytes in
                // UTF-8.
                delegate?.conversationTranslationManagerDidSendData(text.length)
            }
        } else {
            val error = Exception("文本数据发送失败")
            scope.launch {
                delegate?.conversationTranslationManagerDidFailToSendData(error)
            }
        }
    }
    
    /**
     * 设置委托
     */
    fun setDelegate(delegate: ConversationTranslationManagerDelegate?) {
        this.delegate = delegate
    }
    
    /**
     * 获取连接状态
     */
    fun isCurrentlyConnected(): Boolean = isConnected
    
    /**
     * 获取当前会话ID
     */
    fun getCurrentSessionId(): String? = currentSessionId
    
    /**
     * 开始连接超时计时器
     */
    private fun startConnectionTimeoutTimer() {
        // Cancelling the previous timer first means a repeated connect never leaves two timers
        // running.
        stopConnectionTimeoutTimer()
        
        connectionTimeoutJob = scope.launch {
            delay(connectionTimeout * 1000)
            
            // onOpen both sets isConnected and stops this timer; the check also covers an open
            // that arrives just as the delay ends.
            if (!isConnected) {
                val error = Exception("连接超时")
                Log.d("ConversationTranslationManager", "连接超时")
                
                scope.launch {
                    delegate?.conversationTranslationManagerDidFailToConnect(error)
                }
                
                // Clearing the reference after close makes the closed socket's own onClosed or
                // onFailure fail isCurrent, so the delegate hears only this timeout failure.
                webSocket?.close(1000, "连接超时")
                webSocket = null
                currentSessionId = null
            }
        }
    }
    
    /**
     * 停止连接超时计时器
     */
    private fun stopConnectionTimeoutTimer() {
        connectionTimeoutJob?.cancel()
        connectionTimeoutJob = null
    }
    
    /**
     * 发送初始化请求
     */
    private fun sendInitializationPayload() {
        // With the defaults, the payload is {"sourceLanguage":"zh-CN","targetLanguage":"en-US"}.
        val payload = JSONObject().apply {
            put("sourceLanguage", sourceLanguage)
            put("targetLanguage", targetLanguage)
        }
        
        val payloadString = payload.toString()
        
        Log.d("ConversationTranslationManager", "=== 发送初始化请求 ===")
        Log.d("ConversationTranslationManager", "初始化请求内容: $payloadString")
        Log.d("ConversationTranslationManager", "源语言: $sourceLanguage")
        Log.d("ConversationTranslationManager", "目标语言: $targetLanguage")
        
        // 同时打印到控制台
        println("📤 对话翻译初始化请求: $payloadString")
        
        // A failed send here is only logged; the delegate still receives didConnect.
        val success = webSocket?.send(payloadString) == true
        if (success) {
            Log.d("ConversationTranslationManager", "✅ 初始化消息发送成功")
            println("✅ 对话翻译初始化消息发送成功")
        } else {
            Log.e("ConversationTranslationManager", "❌ 初始化消息发送失败")
            println("❌ 对话翻译初始化消息发送失败")
        }
        
        Log.d("ConversationTranslationManager", "=== 初始化请求发送完成 ===")
    }
    
    /**
     * 处理翻译消息
     * 
     * "translation" 类型的消息解析为翻译结果，"error" 类型的消息通知委托，其余类型忽略
     */
    private fun handleTranslationMessage(text: String) {
        try {
            val json = JSONObject(text)
            // optString returns "" when "type" is missing, so such a message matches neither
            // branch and is dropped.
            val type = json.optString("type")
            
            if (type == "translation") {
                // For {"type":"translation","translatedText":"Hi"}, originalText, status and
                // timestamp are "", isFinal is false, and both languages fall back to the
                // configured ones.
                val result = ConversationTranslationResult(
                    originalText = json.optString("originalText", ""),
                    translatedText = json.optString("translatedText", ""),
                    isFinal = json.optBoolean("isFinal", false),
                    status = json.optString("status", ""),
                    timestamp = json.optString("timestamp", ""),
                    sourceLanguage = json.optString("sourceLanguage", sourceLanguage),
                    translatedLanguage = json.optString("translatedLanguage", targetLanguage)
                )
                
                Log.d("ConversationTranslationManager", 
                    "解析到翻译结果 - 原文: '${result.originalText}', 译文: '${result.translatedText}', 是否最终: ${result.isFinal}")
                
                scope.launch {
                    delegate?.conversationTranslationManagerDidReceiveTranslation(result)
                }
            } else if (type == "error") {
                Log.d("ConversationTranslationManager", "收到错误类型消息")
                scope.launch {
                    delegate?.conversationTranslationManagerDidReceiveError()
                }
            }
            
        } catch (e: Exception) {
            // Text that is not a JSON object is logged here and never reaches the delegate.
            Log.e("ConversationTranslationManager", "解析翻译结果失败", e)
        }
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        Log.d("ConversationTranslationManager", "清理ConversationTranslationManager资源")
        // disconnect runs first so the socket is closed or cancelled. Cancelling the scope then
        // stops the timer and any delegate callbacks that have not yet run, and the executor
        // shutdown ends the client's call threads.
        disconnect()
        scope.cancel()
        client.dispatcher.executorService.shutdown()
    }
}
