/*
 * Keeps one OkHttp WebSocket session open to a translation service and reports every outcome to
 * the delegate through coroutines on the main-dispatched scope. A connect call opens the socket.
 * When it opens, the listener marks the manager connected and sends a JSON message with the source
 * and target language. After that, audio bytes or text can be sent, and incoming JSON messages of
 * type "translation" are parsed into TranslationResult objects. The socket, isConnected and
 * currentSessionId are shared between the public methods and the listener callbacks, and
 * currentListener decides which socket's callbacks still count. A timer started with each connect
 * attempt gives up if onOpen has not come within 30 seconds, and cleanup ends the scope, so later
 * delegate notifications no longer run.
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

/**
 * 翻译管理器
 * 负责通过WebSocket连接与翻译服务通信，处理音频数据发送和翻译结果接收
 */
class TranslationManager(private val context: Context? = null) {

    // WebSocket连接
    private var webSocket: WebSocket? = null
    // 当前连接的监听器：已断开、暂停或被替换的连接的回调据此被忽略（比监听器而非WebSocket，因为onOpen可能早于newWebSocket返回）
    private var currentListener: WebSocketListener? = null
    /**
     * One client serves every connection this instance makes, so shutting down its dispatcher in
     * cleanup affects all later connect calls.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // 代理对象
    var delegate: TranslationManagerDelegate? = null

    // 翻译服务状态
    private var isConnected = false
    /**
     * Set to true by sendAudioData and resumeTranslationService, and back to false only by
     * pauseTranslationService.
     */
    var isSendingData: Boolean = false
        private set
    /**
     * Set as soon as a connect attempt starts and cleared on close, failure, disconnect, pause or
     * timeout; the code shown puts it only in logs, not in the URL or the init message.
     */
    var currentSessionId: String? = null
        private set

    // 连接超时定时器
    private var connectionTimeoutJob: Job? = null
    /**
     * In seconds; delay takes milliseconds, so 30 becomes 30000.
     */
    private val connectionTimeout = 30L

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 语言参数
    private var sourceLanguage: String = "zh-CN"
    /**
     * Read only when the init message is built in onOpen, so a change after the socket opens
     * reaches the server only on the next connection.
     */
    private var targetLanguage: String = "en"

    init {
        Log.d("TranslationManager", "TranslationManager初始化")
    }

    /**
     * 获取WebSocket URL
     */
    private fun getWebSocketURL(): String {
        // With no context the config lookup is skipped, and the empty string selects the default
        // URL below.
        val apiUrl = context?.let { ConfigManager.getInstance(it).getConfig("translation_api_url", "") } ?: ""

        return if (apiUrl.isNotEmpty()) {
            // 构建WebSocket URL
            val baseUrl = apiUrl.trim()
            val cleanBaseUrl = when {
                baseUrl.startsWith("wss://") -> baseUrl.substring(6)
                baseUrl.startsWith("ws://") -> baseUrl.substring(5)
                baseUrl.startsWith("https://") -> baseUrl.substring(8)
                baseUrl.startsWith("http://") -> baseUrl.substring(7)
                else -> baseUrl
            }
            // 仍带ws/wss协议时不再添加，否则使用wss://协议
            val protocol = if (cleanBaseUrl.startsWith("wss://") || cleanBaseUrl.startsWith("ws://")) "" else "wss://"
            "$protocol$cleanBaseUrl/api/websocket/ws"
        } else {
            "wss://api-trans.example/api/websocket/ws"
        }
    }

    /**
     * 连接到翻译服务
     * @param sessionId 会话ID
     */
    fun connectToTranslationService(sessionId: String) {
        Log.d("TranslationManager", "开始连接翻译服务，会话ID: $sessionId")

        // Only a completed connection stops a new attempt; while an earlier attempt is still
        // pending, the call goes ahead and cancels that socket below.
        if (isConnected) {
            Log.d("TranslationManager", "已经连接到翻译服务，跳过重复连接")
            return
        }

        // Stored before the socket opens; onFailure or the timeout clears it if the attempt does
        // not succeed.
        currentSessionId = sessionId
        val webSocketURLString = getWebSocketURL()
        Log.d("TranslationManager", "使用WebSocket URL: $webSocketURLString")

        // 创建WebSocket连接
        val request = Request.Builder()
            .url(webSocketURLString)
            .build()

        Log.d("TranslationManager", "创建WebSocket连接到: $webSocketURLString")

        // OkHttp calls these listener methods off the main thread. Each delegate call is launched
        // on the Main-dispatched scope, so delegates always run on the main thread. Callbacks of a
        // socket that is no longer the current one (disconnected, paused or replaced) are ignored.
        // 替换前取消上一个仍在连接中的WebSocket
        webSocket?.cancel()
        // The also block stores the listener in currentListener before newWebSocket is called, so
        // the identity checks in the callbacks already pass for a very early onOpen.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (this !== currentListener) return
                Log.d("TranslationManager", "WebSocket连接成功")
                isConnected = true
                // Cancelling the timer here keeps handleConnectionTimeout from tearing down a
                // socket that did open.
                stopConnectionTimeoutTimer()
                // onOpen can come before newWebSocket has returned, so the field is set from here.
                this@TranslationManager.webSocket = webSocket

                // 发送初始化消息
                sendInitializationMessage()

                // The init message is queued before the delegate hears of the connection, so
                // anything the delegate sends in response goes out after the language settings.
                scope.launch {
                    delegate?.onTranslationManagerDidConnect()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (this !== currentListener) return
                Log.d("TranslationManager", "收到文本消息: $text")
                handleTranslationResult(text)
            }

            // Binary frames go to handleBinaryTranslationResult, which only logs their size.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                Log.d("TranslationManager", "收到二进制数据: ${bytes.size} bytes")
                handleBinaryTranslationResult(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("TranslationManager", "WebSocket连接正在关闭 - 代码: $code, 原因: $reason")
                // Answering the server's close with code 1000 completes the closing handshake,
                // after which OkHttp calls onClosed.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this !== currentListener) return
                Log.d("TranslationManager", "WebSocket连接已关闭 - 代码: $code, 原因: $reason")
                // For the current socket, state is reset and the disconnect is reported here,
                // including after an ordinary disconnectFromTranslationService.
                isConnected = false
                currentSessionId = null
                stopConnectionTimeoutTimer()

                scope.launch {
                    delegate?.onTranslationManagerDidDisconnect()
                }
            }

            // OkHttp calls this both for a failed handshake and for a connection that breaks
            // later; the delegate receives the Throwable either way.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this !== currentListener) return
                Log.e("TranslationManager", "WebSocket连接失败", t)
                isConnected = false
                currentSessionId = null
                stopConnectionTimeoutTimer()

                scope.launch {
                    delegate?.onTranslationManagerDidFailToConnect(t)
                }
            }
        }.also { currentListener = it })

        startConnectionTimeoutTimer()
    }

    /**
     * 断开翻译服务连接
     */
    fun disconnectFromTranslationService() {
        Log.d("TranslationManager", "断开翻译服务连接")
        stopConnectionTimeoutTimer()

        // With no open socket, a pending attempt is cancelled and its listener dropped, so none of
        // its callbacks reach the delegate.
        if (!isConnected) {
            Log.d("TranslationManager", "未连接到翻译服务，无需断开")
            // 仍在连接中的WebSocket也取消，否则它稍后打开并把管理器标记为已连接
            currentListener = null
            webSocket?.cancel()
            webSocket = null
            return
        }

        // The delegate is not notified here. onClosed reports the disconnect once the close
        // completes, unless a new connection has replaced this one by then.
        webSocket?.close(1000, "正常关闭")
        webSocket = null
        // Flags are cleared at once so sends fail right away, while currentListener is kept so
        // this socket's onClosed can still notify the delegate.
        isConnected = false
        currentSessionId = null
    }

    /**
     * 暂停翻译服务
     */
    fun pauseTranslationService() {
        if (!isConnected) return

        Log.d("TranslationManager", "暂停翻译服务 - 关闭WebSocket连接")

        // 关闭WebSocket连接（下面已通知代理，其onClosed随后被忽略）
        currentListener = null
        webSocket?.close(1000, "Session paused")
        webSocket = null
        isConnected = false
        // Unlike disconnect, pause also clears isSendingData and reports the disconnect itself
        // without waiting for onClosed.
        isSendingData = false
        currentSessionId = null
        stopConnectionTimeoutTimer()

        scope.launch {
            delegate?.onTranslationManagerDidDisconnect()
        }
    }

    /**
     * 恢复翻译服务
     */
    fun resumeTranslationService() {
        // Only changes the flag while a socket is open; it does not reconnect after a pause.
        if (!isConnected) return

        isSendingData = true
        Log.d("TranslationManager", "恢复翻译服务")
    }

    /**
     * 发送音频数据到翻译服务
     * @param audioData 音频数据
     */
    fun sendAudioData(audioData: ByteArray) {
        // The caller gets no return value; the failure reaches the delegate only asynchronously.
        if (!isConnected || webSocket == null) {
            val error = Exception("未连接到翻译服务")
            Log.e("TranslationManager", "发送音频数据失败 - 未连接到翻译服务")
            scope.launch {
                delegate?.onTranslationManagerDidFailToSendData(error)
            }
            return
        }

        isSendingData = true

        // 发送二进制数据
        val success = webSocket?.send(ByteString.of(*audioData)) ?: false
        if (success) {
            scope.launch {
                delegate?.onTranslationManagerDidSendData(audioData.size)
            }
        } else {
            val error = Exception("音频数据发送失败")
            scope.launch {
                delegate?.onTranslationManagerDidFailToSendData(error)
            }
        }
    }

    /**
     * 发送文本数据到翻译服务
     * @param text 文本数据
     */
    fun sendTextData(text: String) {
        if (!isConnected || webSocket == null) {
            val error = Exception("未连接到翻译服务")
            Log.e("TranslationManager", "发送文本数据失败 - 未连接到翻译服务")
            scope.launch {
                delegate?.onTranslationManagerDidFailToSendData(error)
            }
            return
        }

        Log.d("TranslationManager", "发送文本数据: $text")

        val success = webSocket?.send(text) ?: false
        if (success) {
            scope.launch {
                // The reported size is in UTF-16 chars, not bytes: "你好" reports 2, though it goes
                // out as 6 UTF-8 bytes.
                delegate?.onTranslationManagerDidSendData(text.length)
            }
        } else {
            val error = Exception("文本数据发送失败")
            scope.launch {
                delegate?.onTranslationManagerDidFailToSendData(error)
            }
        }
    }

    /**
     * 检查连接状态
     */
    fun isCurrentlyConnected(): Boolean {
        // True from onOpen until a close, failure, disconnect or pause resets it.
        return isConnected
    }

    /**
     * 获取当前WebSocket URL
     */
    fun getCurrentWebSocketURL(): String {
        // Recomputed from config on each call, so it can differ from the URL the live socket was
        // opened with.
        return getWebSocketURL()
    }

    /**
     * 设置语言参数
     * @param sourceLanguage 源语言代码（如 "zh-CN", "en-US"）
     * @param targetLanguage 目标语言代码（如 "en", "zh"）
     */
    fun setLanguageParameters(sourceLanguage: String, targetLanguage: String) {
        this.sourceLanguage = sourceLanguage
        this.targetLanguage = targetLanguage
        Log.d("TranslationManager", "语言参数已设置 - 源语言: $sourceLanguage, 目标语言: $targetLanguage")
    }

    /**
     * 启动连接超时定时器
     */
    private fun startConnectionTimeoutTimer() {
        // Stopping first ensures at most one timer job exists at a time.
        stopConnectionTimeoutTimer()

        // Runs on the main scope; onOpen, onClosed, onFailure, disconnect and pause cancel it.
        connectionTimeoutJob = scope.launch {
            delay(connectionTimeout * 1000)
            Log.d("TranslationManager", "连接超时")
            handleConnectionTimeout()
        }
    }

    /**
     * 停止连接超时定时器
     */
    private fun stopConnectionTimeoutTimer() {
        connectionTimeoutJob?.cancel()
        connectionTimeoutJob = null
    }

    /**
     * 处理连接超时
     */
    private fun handleConnectionTimeout() {
        Log.d("TranslationManager", "连接超时处理")

        // The check covers an onOpen that lands just as the delay ends; clearing currentListener
        // makes any later onOpen or onFailure from this socket ignored, so only the timeout error
        // is reported.
        if (!isConnected) {
            val error = Exception("连接超时")
            scope.launch {
                delegate?.onTranslationManagerDidFailToConnect(error)
            }

            currentListener = null
            webSocket?.close(1000, "连接超时")
            webSocket = null
            currentSessionId = null
        }
    }

    /**
     * 发送初始化消息到服务器
     */
    private fun sendInitializationMessage() {
        // With the defaults this yields an object with sourceLanguage "zh-CN" and targetLanguage
        // "en".
        val initMessage = JSONObject().apply {
            put("sourceLanguage", sourceLanguage)
            put("targetLanguage", targetLanguage)
        }

        val jsonString = initMessage.toString()
        Log.d("TranslationManager", "发送初始化消息: $jsonString")

        // A failed send is only logged; the delegate still gets its connect notification.
        val success = webSocket?.send(jsonString) ?: false
        if (success) {
            Log.d("TranslationManager", "初始化消息发送成功")
        } else {
            Log.e("TranslationManager", "初始化消息发送失败")
        }
    }

    /**
     * 处理翻译结果
     * @param jsonString JSON格式的翻译结果
     */
    private fun handleTranslationResult(jsonString: String) {
        Log.d("TranslationManager", "开始解析翻译结果: $jsonString")

        try {
            val json = JSONObject(jsonString)
            // optString returns an empty string when the key is missing, so a message without a
            // type is dropped by the check below.
            val type = json.optString("type")

            if (type != "translation") {
                Log.d("TranslationManager", "不是翻译消息类型")
                return
            }

            val originalText = json.optString("originalText")
            val translatedText = json.optString("translatedText")
            // A missing isFinal reads as false, so such a result looks like a partial one.
            val isFinal = json.optBoolean("isFinal")
            val timestamp = json.optString("timestamp")
            val status = json.optString("status")
            // Empty strings become null; for example "errorMessage": "" yields a null
            // errorMessage.
            val errorMessage = json.optString("errorMessage").takeIf { it.isNotEmpty() }
            val errorCode = json.optString("errorCode").takeIf { it.isNotEmpty() }

            val result = TranslationResult(
                type = type,
                originalText = originalText,
                translatedText = translatedText,
                isFinal = isFinal,
                timestamp = timestamp,
                status = status,
                errorMessage = errorMessage,
                errorCode = errorCode
            )

            Log.d("TranslationManager", "解析到翻译结果 - 原文: '$originalText', 译文: '$translatedText', 状态: $status, 是否最终: $isFinal")

            scope.launch {
                delegate?.onTranslationManagerDidReceiveTranslation(result)
            }

        } catch (e: Exception) {
            // Malformed JSON is only logged; the delegate is not told.
            Log.e("TranslationManager", "解析翻译结果失败", e)
        }
    }

    /**
     * 处理二进制翻译数据（目前仅记录日志）
     * @param data 二进制数据
     */
    private fun handleBinaryTranslationResult(data: ByteArray) {
        // The data is not parsed or passed on to the delegate.
        Log.d("TranslationManager", "收到二进制翻译数据: ${data.size} bytes")
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        Log.d("TranslationManager", "清理TranslationManager资源")
        // Disconnecting runs before the scope is cancelled, but once it is cancelled, the
        // disconnect notification that onClosed would launch never runs.
        disconnectFromTranslationService()
        scope.cancel()
        // With its executor shut down, the client cannot start new connections, so this instance
        // should not connect again after cleanup.
        client.dispatcher.executorService.shutdown()
    }
}
