package com.lormemex.trans.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.lormemex.trans.R
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.BillingException
import com.lormemex.trans.api.BillingStartException
import com.lormemex.trans.api.UnauthorizedException
import com.lormemex.trans.api.model.BillingStartRequest
import com.lormemex.trans.api.model.Language
import com.lormemex.trans.dialog.MessageDialog
import com.lormemex.trans.manager.NoteType
import com.lormemex.trans.manager.RecordManager
import com.lormemex.trans.manager.TranslationManager
import com.lormemex.trans.manager.TranslationManagerDelegate
import com.lormemex.trans.manager.TranslationResult
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.utils.DeviceInfoUtils
import com.lormemex.trans.widget.EditorWebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 同声传译：麦克风音频经 RecordingManager 写入记录的 WAV 并发送到翻译服务，
 * 翻译结果以原文/译文双行段落写入编辑器。
 */
class SimultaneousInterpretationActivity : AppCompatActivity(), TranslationManagerDelegate {

    // ===== UI组件 =====
    private lateinit var backButton: ImageButton
    private lateinit var recordingTimeLabel: TextView
    private lateinit var bottomContainerView: LinearLayout
    private lateinit var playPauseButton: ImageButton
    internal lateinit var editorWebView: EditorWebView

    // ===== 状态变量 =====
    private var isSessionActive = false
    private var isFirstStart = true
    private var isWaitingForTranslationConnection = false
    private var lastWasFinal = true
    private var hasInitializedEditorContent = false
    internal var documentInitialized = false
    internal var elapsedTimeSeconds: Long = 0
    private var isTimerRunning = false

    // ===== 管理器 =====
    private val timerHandler = Handler(Looper.getMainLooper())
    private var timerRunnable: Runnable? = null
    private var billingJob: Job? = null
    internal var sessionId: String? = null
    internal var currentRecordId: String? = null
    internal var recordManager: RecordManager? = null
    internal var recordingManager: RecordingManager? = null
    private var translationManager: TranslationManager? = null

    private val gson = Gson()
    private val apiService = ApiService.getInstance()
    private val userManager: UserManager by lazy { UserManager.getInstance(this) }

    // The same timestamped title names the new record and replaces the default title on saves.
    private val generatedDefaultTitle =
        "${DEFAULT_NOTE_TITLE}_${SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(Date())}"
    private val defaultNoteDocumentJson =
        """{"type":"doc","content":[{"type":"heading","attrs":{"level":2,"textAlign":"left"},""" +
            """"content":[{"type":"text","text":"$DEFAULT_NOTE_TITLE"}]},""" +
            """{"type":"paragraph","attrs":{"textAlign":"left"},"content":[]}]}"""

    // ===== 生命周期方法 =====

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simultaneous_interpretation)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setupUI()
        setupManagers()
        updateTranslationManagerLanguages()
    }

    override fun onDestroy() {
        // Releases timer, heartbeat, recorder and translation connection without calling the
        // end-billing API, as the live screen does.
        super.onDestroy()
        stopSessionWork()
    }

    // ===== UI设置 =====

    private fun setupUI() {
        // 透明状态栏，内容延伸到状态栏下方，状态栏使用深色图标
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val customHeaderView = findViewById<View>(R.id.customHeaderView)
        backButton = findViewById(R.id.backButton)
        recordingTimeLabel = findViewById(R.id.recordingTimeLabel)
        editorWebView = findViewById(R.id.editorWebView)
        bottomContainerView = findViewById(R.id.bottomContainerView)
        playPauseButton = findViewById(R.id.playPauseButton)

        findViewById<TextView>(R.id.titleLabel).text = "同声传译"
        backButton.setOnClickListener { onBackPressed() }
        playPauseButton.setOnClickListener { togglePlayPause() }
        findViewById<ImageButton>(R.id.endButton).setOnClickListener { endSession() }
        updateUIForSessionState(false)

        // The header clears the status bar. While the keyboard shows, the bottom bar hides and
        // the editor keeps its last lines above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout)) { _, insets ->
            val headerParams = customHeaderView.layoutParams as ViewGroup.MarginLayoutParams
            headerParams.topMargin = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            customHeaderView.layoutParams = headerParams

            val keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            bottomContainerView.visibility = if (keyboardHeight > 0) View.GONE else View.VISIBLE
            val editorParams = editorWebView.layoutParams as LinearLayout.LayoutParams
            editorParams.bottomMargin = if (keyboardHeight > 0) keyboardHeight + 60 else 0
            editorWebView.layoutParams = editorParams
            insets
        }

        editorWebView.setDelegate(object : EditorWebView.EditorWebViewDelegate {
            override fun onEditorReady() {
                loadInitialEditorContent()
            }

            override fun onDataChanged(data: String) {
                handleEditorDataChanged(data)
            }

            override fun onError(message: String) {
                Log.e(TAG, "编辑器错误: $message")
            }
        })
        editorWebView.loadEditorFromAssets()
    }

    private fun setupManagers() {
        translationManager = TranslationManager(this).apply {
            delegate = this@SimultaneousInterpretationActivity
        }
        recordManager = RecordManager.getInstance(this)
        // Microphone frames go into the record's WAV and, through this callback, to the
        // translation service.
        recordingManager = RecordingManager(this, recordManager).apply {
            setAudioDataCallback { audioData ->
                translationManager?.sendAudioData(audioData)
            }
        }
    }

    /**
     * This screen has no language choice: it takes the pair saved on the live screen, else
     * "zh-CN" and "en".
     */
    private fun updateTranslationManagerLanguages() {
        val prefs = getSharedPreferences("live_translation_language_prefs", Context.MODE_PRIVATE)
        fun saved(key: String): Language? = try {
            prefs.getString(key, null)?.let { gson.fromJson(it, Language::class.java) }
        } catch (e: Exception) {
            null
        }
        translationManager?.setLanguageParameters(
            saved("cached_source_language")?.code ?: "zh-CN", saved("cached_target_language")?.code ?: "en"
        )
    }

    internal fun updateUIForSessionState(isActive: Boolean) {
        // While recording the back button gives way to the elapsed time.
        playPauseButton.setImageResource(if (isActive) R.drawable.pause_fill else R.drawable.play_fill)
        backButton.visibility = if (isActive) View.GONE else View.VISIBLE
        recordingTimeLabel.visibility = if (isActive) View.VISIBLE else View.GONE
    }

    // ===== 编辑器 =====

    /**
     * Runs once per activity. No record exists before the first session connects, so the default
     * document is loaded under a "local_note_" id.
     */
    private fun loadInitialEditorContent() {
        if (hasInitializedEditorContent) return
        hasInitializedEditorContent = true
        InitialEditorContentLoader(
            this, "local_note_${System.currentTimeMillis()}", defaultNoteDocumentJson, DEFAULT_NOTE_TITLE
        ).execute()
    }

    private fun handleEditorDataChanged(data: String) {
        // Changes before the document is initialised, or before the record exists, are
        // acknowledged as saved but not stored.
        if (!documentInitialized) {
            editorWebView.notifySaveComplete(true)
            return
        }
        val payload = try {
            gson.fromJson(data, EditorContentPayload::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "编辑器数据解析失败: ${e.message}")
            null
        }
        if (payload == null) {
            editorWebView.notifySaveComplete(false)
            return
        }
        val recordId = currentRecordId
        if (recordId == null) {
            editorWebView.notifySaveComplete(true)
            return
        }

        // A blank title, or one still equal to the default, becomes the generated title.
        val title = payload.title?.takeUnless { it.isBlank() || it == DEFAULT_NOTE_TITLE } ?: generatedDefaultTitle
        val content = payload.content
        val normalizedContent = when {
            content == null || content.isJsonNull -> null
            content.isJsonPrimitive && content.asJsonPrimitive.isString -> content.asString.takeIf { it.isNotBlank() }
            else -> gson.toJson(content)
        }
        // Not tied to the lifecycle, so a save in flight when the screen closes still completes.
        CoroutineScope(Dispatchers.IO).launch {
            EditorPayloadPersister(title, normalizedContent, this@SimultaneousInterpretationActivity, recordId).execute()
        }
    }

    private data class EditorContentPayload(val title: String?, val content: JsonElement?)

    // ===== 会话管理 =====

    /**
     * Before the first start this starts a session. While active it pauses, and otherwise it
     * resumes.
     */
    private fun togglePlayPause() {
        when {
            isWaitingForTranslationConnection -> return
            isFirstStart -> startFirstSession()
            isSessionActive -> pauseSession()
            else -> startSession()
        }
    }

    private fun startFirstSession() {
        // onRequestPermissionsResult comes back here once the user grants the microphone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                AUDIO_PERMISSION_REQUEST_CODE
            )
            return
        }
        startSession()
    }

    /**
     * Starts billing, then connects the translation socket with the new session id. Recording,
     * timer and heartbeat start in onTranslationManagerDidConnect. A resume keeps the record.
     * Taps are ignored from the billing request until the socket connects or the start fails.
     */
    private fun startSession() {
        isWaitingForTranslationConnection = true
        val request = BillingStartRequest(device_id = DeviceInfoUtils.getDeviceId(this), service_type = SERVICE_TYPE)
        lifecycleScope.launch {
            val result = apiService.startBilling(request, userManager.getToken())
            val newSessionId = result.getOrNull()?.result?.session_id
            if (newSessionId != null) {
                Log.d(TAG, "计费开始成功: session_id=$newSessionId")
                sessionId = newSessionId
                translationManager?.connectToTranslationService(newSessionId)
                return@launch
            }
            isWaitingForTranslationConnection = false
            val error = result.exceptionOrNull()
            Log.w(TAG, "开始计费失败: ${error?.message}")
            when {
                error is BillingStartException && error.code == 4001 ->
                    showInsufficientBalanceDialog(error.response.message ?: "剩余时长不足，开始会话失败")
                error is UnauthorizedException ->
                    startActivity(Intent(this@SimultaneousInterpretationActivity, LoginActivity::class.java))
                else -> {
                    val text = if (error == null) "开始会话失败" else "开始会话失败: ${error.message}"
                    Toast.makeText(this@SimultaneousInterpretationActivity, text, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * As on the live screen the timer keeps running through a pause.
     */
    private fun pauseSession() {
        recordingManager?.pauseRecording()
        translationManager?.pauseTranslationService()
        stopBillingManager()
        isSessionActive = false
        updateUIForSessionState(false)
        lifecycleScope.launch { endBilling() }
    }

    /**
     * When neither a session nor the timer is running the screen closes at once; otherwise the
     * user confirms first.
     */
    private fun endSession() {
        if (!isSessionActive && !isTimerRunning) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("结束会话")
            .setMessage("确定要结束当前会话吗？")
            .setPositiveButton("确定") { _, _ -> confirmEndSession() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The record gets its final duration and COMPLETED before billing ends and the screen closes;
     * elapsedTimeSeconds is never reset here.
     */
    private fun confirmEndSession() {
        stopSessionWork()
        isSessionActive = false
        updateUIForSessionState(false)
        lifecycleScope.launch {
            currentRecordId?.let { ConfirmEndSessionUpdater(this@SimultaneousInterpretationActivity, it).execute() }
            endBilling()
            finish()
        }
    }

    private suspend fun endBilling() {
        val id = sessionId ?: return
        apiService.endBilling(id, userManager.getToken())
            .onSuccess { Log.d(TAG, "计费结束成功: session_id=$id") }
            .onFailure { Log.w(TAG, "计费结束失败: ${it.message}") }
    }

    /**
     * Both buttons lead to the purchase screen; back and outside taps do not dismiss it.
     */
    private fun showInsufficientBalanceDialog(message: String) {
        val openPurchase = { startActivity(Intent(this, VipPurchaseActivity::class.java)) }
        val dialog = MessageDialog.newInstance(
            title = "余额不足",
            message = message,
            confirmText = "确认",
            cancelText = "取消",
            showCancel = true,
            onConfirm = openPurchase,
            onCancel = openPurchase
        )
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "InsufficientBalanceDialog")
    }

    // ===== 计时器 =====

    internal fun startTimer() {
        if (isTimerRunning) return
        isTimerRunning = true
        val runnable = object : Runnable {
            override fun run() {
                // The first tick runs at once, so the label shows 00:01 right away.
                elapsedTimeSeconds++
                recordingTimeLabel.text = String.format("%02d:%02d", elapsedTimeSeconds / 60, elapsedTimeSeconds % 60)
                currentRecordId?.let { recordId ->
                    lifecycleScope.launch { recordManager?.updateRecordDuration(recordId, elapsedTimeSeconds) }
                }
                if (isTimerRunning) timerHandler.postDelayed(this, 1000)
            }
        }
        timerRunnable = runnable
        timerHandler.post(runnable)
    }

    /**
     * elapsedTimeSeconds is kept, so a later startTimer continues the count.
     */
    private fun stopTimer() {
        isTimerRunning = false
        timerRunnable?.let { timerHandler.removeCallbacks(it) }
    }

    // ===== 计费管理 =====

    /**
     * A heartbeat every 30 s, first after 30 s, for whatever session id is current. Only code 4002
     * stops the session; other failures are logged.
     */
    internal fun startBillingManager() {
        if (billingJob != null) return
        billingJob = lifecycleScope.launch {
            while (true) {
                delay(30_000)
                val id = sessionId ?: continue
                apiService.billingHeartbeat(id, userManager.getToken()).onFailure { error ->
                    Log.w(TAG, "计费心跳请求失败: ${error.message}")
                    if (error is BillingException && error.code == 4002) {
                        handleInsufficientBalance(error.response.result?.message ?: error.response.message)
                    }
                }
            }
        }
    }

    private fun stopBillingManager() {
        billingJob?.cancel()
        billingJob = null
    }

    /** Stops the recording, the socket, the heartbeat and the timer; billing is ended by its callers. */
    private fun stopSessionWork() {
        recordingManager?.stopRecording()
        translationManager?.disconnectFromTranslationService()
        stopBillingManager()
        stopTimer()
    }

    private fun handleInsufficientBalance(message: String?) {
        if (isSessionActive || isTimerRunning) {
            stopSessionWork()
            isSessionActive = false
            updateUIForSessionState(false)
        }
        showInsufficientBalanceDialog(message ?: "余额不足，会话已暂停")
    }

    // ===== 权限 =====

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != AUDIO_PERMISSION_REQUEST_CODE) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startFirstSession()
        } else {
            Toast.makeText(this, "录音权限被拒绝，无法开始录音", Toast.LENGTH_SHORT).show()
        }
    }

    // ===== TranslationManagerDelegate 实现 =====

    /**
     * The first connect creates the record, names it to the recorder and runs the starter
     * (recording, timer, heartbeat, UI). A resume restarts recording (a new WAV in the same
     * record after a 4002 stop), the timer if a 4002 stopped it, and heartbeat under the new
     * session id.
     */
    override fun onTranslationManagerDidConnect() {
        Log.d(TAG, "翻译管理器：连接成功")
        if (!isWaitingForTranslationConnection || sessionId == null) return
        isWaitingForTranslationConnection = false
        isSessionActive = true

        if (isFirstStart) {
            isFirstStart = false
            lifecycleScope.launch {
                currentRecordId = recordManager?.createRecordInfo(generatedDefaultTitle, NoteType.TRANSLATION)?.recordId
                currentRecordId?.let { recordingManager?.setRecordId(it) }
                TranslationConnectedStarter(this@SimultaneousInterpretationActivity).execute()
            }
        } else {
            // 新连接的结果另起一段，不覆盖暂停前的段落
            lastWasFinal = true
            recordingManager?.let { if (it.isRecording()) it.resumeRecording() else it.startRecording() }
            startTimer()
            startBillingManager()
            updateUIForSessionState(true)
        }
    }

    override fun onTranslationManagerDidFailToConnect(error: Throwable) {
        Log.w(TAG, "翻译管理器：连接失败 - ${error.message}")
        isWaitingForTranslationConnection = false
        Toast.makeText(this, "连接翻译服务失败: ${error.message}", Toast.LENGTH_SHORT).show()
    }

    override fun onTranslationManagerDidDisconnect() {
        Log.d(TAG, "翻译管理器：连接断开")
    }

    override fun onTranslationManagerDidSendData(dataSize: Int) {
    }

    override fun onTranslationManagerDidFailToSendData(error: Throwable) {
        Log.w(TAG, "翻译管理器：数据发送失败 - ${error.message}")
    }

    /**
     * After a final result (and at first) a new two-line block is inserted; otherwise the last one
     * is updated. Results with an empty side are skipped.
     */
    override fun onTranslationManagerDidReceiveTranslation(result: TranslationResult) {
        if (result.originalText == "" || result.translatedText == "") return
        if (lastWasFinal) {
            editorWebView.insertTranslationBlock(result.originalText, result.translatedText)
        } else {
            editorWebView.updateTranslationBlock(result.originalText, result.translatedText)
        }
        lastWasFinal = result.isFinal
    }

    companion object {
        private const val TAG = "SimultaneousInterpretation"
        private const val AUDIO_PERMISSION_REQUEST_CODE = 1003
        private const val DEFAULT_NOTE_TITLE = "同声笔记"
        // The first of the three services Home lists (live sends 2, conversation 4).
        private const val SERVICE_TYPE = 1
    }
}
