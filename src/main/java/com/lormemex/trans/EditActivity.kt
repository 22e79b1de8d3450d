/*
 * Opens one saved record for editing in an embedded web editor, and plays back the newest audio
 * file stored for that record. When the activity is created, two background loads start: one reads
 * the note's title and content from RecordManager, and the other looks for the audio file. The
 * editor's ready callback and the content load can finish in either order. The document is pushed
 * to the editor only once both have finished. Saves are then held off for another 500 ms. After
 * that, each edit the editor reports is parsed, normalized, written on the IO dispatcher, and
 * acknowledged back through notifySaveComplete. Playback keeps the MediaPlayer, the isPlaying
 * flag, a 0–100 seek bar and a 100 ms polling loop in step, and the on-screen keyboard hides the
 * audio bar while it is shown.
 */
package com.lormemex.trans

import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.lormemex.trans.manager.RecordManager
import com.lormemex.trans.widget.EditorWebView

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 同声笔记编辑页面
 */
class EditActivity : AppCompatActivity() {

    /**
     * The insets listener set in setupUI gives this bar a top margin equal to the status bar
     * height, so its background still reaches under the status bar.
     */
    private lateinit var topBar: View
    private lateinit var backButton: ImageButton
    private lateinit var logoImageView: ImageView
    /**
     * Hosts the editor page. The delegate set in setupUI delivers its ready, data-changed and
     * error callbacks.
     */
    private lateinit var editorWebView: EditorWebView

    private val gson = Gson()

    private lateinit var recordManager: RecordManager
    /**
     * Read from the intent in onCreate. A blank value finishes the activity before any view or
     * manager is set up.
     */
    private var recordId: String? = null

    /**
     * Set by the delegate's onEditorReady. Together with contentLoaded, it gates
     * maybeInitializeDocument.
     */
    private var editorReady = false
    /**
     * Set on the main thread once loadRecordData has read the record, and checked by
     * maybeInitializeDocument.
     */
    private var contentLoaded = false
    /**
     * Becomes true 500 ms after the document is pushed to the editor and is never reset. Until
     * then, handleEditorDataChanged acknowledges edits without writing them.
     */
    private var documentInitialized = false // 标记文档是否已完全初始化完成

    /**
     * Written on the IO dispatcher in loadRecordData and read on the main thread after withContext
     * hands control back. Blank stored titles are replaced by DEFAULT_NOTE_TITLE.
     */
    private var initialTitle: String = DEFAULT_NOTE_TITLE
    /**
     * Stays null when there is no stored content or when that content fails to parse. In that case
     * the editor is started with an empty doc.
     */
    private var initialContentJson: String? = null

    // 播放器相关
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Tracks playback as set by playAudio, pauseAudio, the completion listener and
     * releaseMediaPlayer. The play/pause button reads this flag, not the player's own state.
     */
    private var isPlaying = false
    private var audioFilePath: String? = null
    /**
     * Applied to the player only in playAudio, or in switchPlaybackSpeed while the player is
     * playing.
     */
    private var playbackSpeed = 1.0f
    private val playbackSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    /**
     * Index 2 is 1.0f in playbackSpeeds, which matches the starting playbackSpeed.
     */
    private var currentSpeedIndex = 2 // 默认1.0x
    /**
     * The runnable reposts itself every 100 ms, so it keeps running until removeCallbacks is
     * called in pauseAudio, the completion listener or releaseMediaPlayer.
     */
    private val progressUpdateHandler = Handler(Looper.getMainLooper())
    private val progressUpdateRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressUpdateHandler.postDelayed(this, 100)
        }
    }
    private lateinit var audioControlContainer: LinearLayout
    private lateinit var audioStartLabel: TextView
    private lateinit var audioEndLabel: TextView
    private lateinit var audioSeekBar: SeekBar
    private lateinit var audioPlayPauseButton: ImageButton
    private lateinit var audioRewindButton: ImageButton
    private lateinit var audioForwardButton: ImageButton
    private lateinit var audioSpeedButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any findViewById call in setupUI or
        // setupKeyboardListener.
        setContentView(R.layout.activity_edit)

        recordId = intent.getStringExtra("recordId")
        // Returning here leaves every lateinit view and recordManager unset. onDestroy still runs
        // releaseMediaPlayer, which only touches the handler and the nullable player.
        if (recordId.isNullOrBlank()) {
            Toast.makeText(this, "无法打开记录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recordManager = RecordManager.getInstance(this)

        // setupUI has to bind the views first, because the main-thread parts of loadRecordData and
        // loadAudioFile update them.
        setupUI()
        setupKeyboardListener()
        loadRecordData()
        loadAudioFile()
    }

    private fun setupUI() {
        // 设置状态栏颜色为透明（让背景图片延伸到状态栏）
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 设置状态栏图标颜色为深色（适配白色背景）
        // Android 11+ (API 30+) 使用 WindowCompat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the window draws behind the system bars. Below that, the flags
            // request dark status bar icons and a layout that extends under the status bar.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        // 设置状态栏适配 - 只设置顶部边距，让背景延伸到状态栏
        topBar = findViewById(R.id.topBar)
        backButton = findViewById(R.id.backButton)
        logoImageView = findViewById(R.id.logoImageView)
        editorWebView = findViewById(R.id.editorWebView)
        audioControlContainer = findViewById(R.id.audioControlContainer)
        audioStartLabel = findViewById(R.id.audioStartLabel)
        audioEndLabel = findViewById(R.id.audioEndLabel)
        audioSeekBar = findViewById(R.id.audioSeekBar)
        audioPlayPauseButton = findViewById(R.id.audioPlayPauseButton)
        audioRewindButton = findViewById(R.id.audioRewindButton)
        audioForwardButton = findViewById(R.id.audioForwardButton)
        audioSpeedButton = findViewById(R.id.audioSpeedButton)

        // 设置播放器控制
        setupAudioControls()

        // 设置顶部栏顶部边距以适配状态栏
        ViewCompat.setOnApplyWindowInsetsListener(topBar) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // 直接修改布局参数的顶部边距，而不是 padding（保持背景图片延伸到状态栏）
            val layoutParams = view.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.let {
                // 设置顶部边距为状态栏高度，让背景图片延伸到状态栏
                if (it.topMargin != statusBarHeight) {
                    it.topMargin = statusBarHeight
                    view.layoutParams = it
                }
            }
            insets
        }

        backButton.setOnClickListener { finish() }

        // 设置键盘监听，识别键盘弹出和隐藏
        setupKeyboardListener()

        // This delegate links the two flows: onEditorReady feeds document initialization, and
        // onDataChanged feeds saving.
        editorWebView.setDelegate(object : EditorWebView.EditorWebViewDelegate {
            override fun onEditorReady() {
                editorReady = true
                maybeInitializeDocument()
            }

            override fun onDataChanged(data: String) {
                handleEditorDataChanged(data)
            }

            override fun onError(message: String) {
                Toast.makeText(this@EditActivity, message, Toast.LENGTH_SHORT).show()
            }
        })

        // Loading starts only after the delegate is attached, so that the ready callback has a
        // receiver.
        editorWebView.loadEditorFromAssets()
    }

    /**
     * 设置播放器控制
     */
    private fun setupAudioControls() {
        // The isPlaying flag decides the action. After releaseMediaPlayer the flag is false and
        // playAudio returns early because there is no player.
        audioPlayPauseButton.setOnClickListener {
            if (isPlaying) {
                pauseAudio()
            } else {
                playAudio()
            }
        }

        audioRewindButton.setOnClickListener {
            rewindAudio(5) // 后退5秒
        }

        audioForwardButton.setOnClickListener {
            forwardAudio(5) // 前进5秒
        }

        audioSpeedButton.setOnClickListener {
            switchPlaybackSpeed()
        }

        // The bar works in percent of duration, because its max is set to 100. Only user drags
        // seek, since the progress values written by updateProgress and the skip buttons arrive
        // with fromUser false. For example, progress 25 on a 200000 ms file seeks to 50000 ms.
        audioSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && mediaPlayer != null) {
                    val duration = mediaPlayer!!.duration
                    val seekPos = (duration * progress / 100)
                    mediaPlayer!!.seekTo(seekPos)
                    updateTimeLabels()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * 加载记录的录音文件
     */
    private fun loadAudioFile() {
        val currentRecordId = recordId ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val audioDir = File(recordManager.getAudioFolderPath(currentRecordId))
            // listFiles returns null when the folder is missing, so audioFile becomes null. Among
            // .wav, .mp3 and .m4a files (any case), the one modified most recently wins.
            val audioFile = audioDir.listFiles()
                ?.filter { it.isFile && (it.name.endsWith(".wav", ignoreCase = true) || 
                        it.name.endsWith(".mp3", ignoreCase = true) || 
                        it.name.endsWith(".m4a", ignoreCase = true)) }
                ?.maxByOrNull { it.lastModified() }
            
            // Back on the main thread because views are changed and MediaPlayer is set up and
            // prepared here. With no file found, the audio bar is hidden.
            withContext(Dispatchers.Main) {
                if (audioFile != null && audioFile.exists()) {
                    audioFilePath = audioFile.absolutePath
                    println("✅ 找到录音文件: ${audioFile.name}")
                    initializeMediaPlayer()
                } else {
                    println("⚠️ 未找到录音文件")
                    audioControlContainer.visibility = View.GONE
                }
            }
        }
    }

    /**
     * 初始化MediaPlayer
     */
    private fun initializeMediaPlayer() {
        val path = audioFilePath ?: return
        try {
            // prepare() runs synchronously. If any step throws, the assignment never happens,
            // mediaPlayer stays null and every playback control returns early.
            mediaPlayer = MediaPlayer().apply {
                setDataSource(path)
                setOnPreparedListener { mp ->
                    audioSeekBar.max = 100
                    val duration = mp.duration
                    if (duration > 0) {
                        println("✅ 音频文件加载成功，时长: ${formatTime(duration)}")
                        updateTimeLabels()
                    } else {
                        println("⚠️ 无法获取音频时长")
                    }
                }
                // Resets the flag, the icon, the polling loop and the bar to the start. The player
                // is kept, so playback can begin again.
                setOnCompletionListener {
                    this@EditActivity.isPlaying = false
                    audioPlayPauseButton.setImageResource(R.drawable.ic_audio_play)
                    audioPlayPauseButton.setColorFilter(0xFF007AFF.toInt(), PorterDuff.Mode.SRC_IN) // 未播放状态：蓝色
                    progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
                    audioSeekBar.progress = 0
                    updateTimeLabels()
                }
                // Releases the player and sets it to null. Returning true marks the error as
                // handled, so the completion listener is not called as well.
                setOnErrorListener { _, what, extra ->
                    println("❌ MediaPlayer错误: what=$what, extra=$extra")
                    Toast.makeText(this@EditActivity, "播放错误", Toast.LENGTH_SHORT).show()
                    releaseMediaPlayer()
                    true
                }
                prepare()
            }
        } catch (e: Exception) {
            println("❌ 初始化MediaPlayer失败: ${e.message}")
            e.printStackTrace()
            Toast.makeText(this, "无法加载录音文件", Toast.LENGTH_SHORT).show()
            audioControlContainer.visibility = View.GONE
        }
    }

    /**
     * 播放音频
     */
    private fun playAudio() {
        // Does nothing when there is no player or when it is already playing. This also stops a
        // second progress loop from being posted.
        val player = mediaPlayer ?: return
        if (!player.isPlaying) {
            try {
                // 设置播放速度
                try {
                    // The stored speed is applied just before start. On failure the code logs and
                    // carries on at the player's current speed.
                    player.playbackParams?.setSpeed(playbackSpeed)?.let { player.playbackParams = it }
                } catch (e: Exception) {
                    // 某些设备不支持播放速度设置，忽略错误
                    println("⚠️ 设置播放速度失败: ${e.message}")
                }
                player.start()
                isPlaying = true
                audioPlayPauseButton.setImageResource(R.drawable.ic_audio_pause)
                audioPlayPauseButton.setColorFilter(0xFF007AFF.toInt(), PorterDuff.Mode.SRC_IN) // 播放状态：蓝色
                progressUpdateHandler.post(progressUpdateRunnable)
            } catch (e: Exception) {
                println("❌ 播放失败: ${e.message}")
                Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 暂停音频
     */
    private fun pauseAudio() {
        val player = mediaPlayer ?: return
        // Checks the player's real state, so pausing an already stopped player changes nothing.
        if (player.isPlaying) {
            player.pause()
            isPlaying = false
            audioPlayPauseButton.setImageResource(R.drawable.ic_audio_play)
            audioPlayPauseButton.setColorFilter(0xFF007AFF.toInt(), PorterDuff.Mode.SRC_IN) // 恢复蓝色
            progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
        }
    }

    /**
     * 后退指定秒数
     */
    private fun rewindAudio(seconds: Int) {
        val player = mediaPlayer ?: return
        val currentPos = player.currentPosition
        // A negative result is clamped to 0. For example, at 3000 ms, going back 5 s seeks to 0.
        // The bar shows a truncated percent, so 60000 of 240000 ms sets progress to 25.
        val newPos = (currentPos - seconds * 1000).coerceAtLeast(0)
        player.seekTo(newPos)
        updateTimeLabels()
        val duration = player.duration
        if (duration > 0) {
            audioSeekBar.progress = (newPos * 100 / duration)
        }
    }

    /**
     * 前进指定秒数
     */
    private fun forwardAudio(seconds: Int) {
        val player = mediaPlayer ?: return
        val currentPos = player.currentPosition
        val duration = player.duration
        // Capped at the duration. For example, 238000 + 5000 on a 240000 ms file seeks to 240000
        // ms, and progress becomes 100.
        val newPos = (currentPos + seconds * 1000).coerceAtMost(duration)
        player.seekTo(newPos)
        updateTimeLabels()
        if (duration > 0) {
            audioSeekBar.progress = (newPos * 100 / duration)
        }
    }

    /**
     * 切换播放速度
     */
    private fun switchPlaybackSpeed() {
        // Cycles through the list and wraps around: from index 5 (2.0x) the next press gives index
        // 0 (0.5x).
        currentSpeedIndex = (currentSpeedIndex + 1) % playbackSpeeds.size
        playbackSpeed = playbackSpeeds[currentSpeedIndex]
        
        // 如果正在播放，立即应用新速度
        try {
            // With no player, this returns before the label is updated, although the new speed is
            // still stored.
            val player = mediaPlayer ?: return
            if (player.isPlaying) {
                // Only a playing player gets the new speed at once. Otherwise playAudio applies it
                // on the next start.
                player.playbackParams?.setSpeed(playbackSpeed)?.let { player.playbackParams = it }
            }
        } catch (e: Exception) {
            // 某些设备不支持播放速度设置，忽略错误
            println("⚠️ 设置播放速度失败: ${e.message}")
        }
        
        // 更新速度显示
        audioSpeedButton.text = "${playbackSpeed}x"
    }

    /**
     * 更新播放进度
     */
    private fun updateProgress() {
        // Each tick of the polling runnable calls this. While paused it does nothing, so the
        // labels keep their last values.
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            val duration = player.duration
            val currentPos = player.currentPosition
            if (duration > 0) {
                // Integer division truncates the percent. For example, 59999 ms of 120000 ms gives
                // 49.
                val progress = (currentPos * 100 / duration)
                audioSeekBar.progress = progress
            }
            updateTimeLabels()
        }
    }

    /**
     * 更新时间标签
     */
    private fun updateTimeLabels() {
        val player = mediaPlayer ?: return
        val currentPos = player.currentPosition
        val duration = player.duration
        audioStartLabel.text = formatTime(currentPos)
        audioEndLabel.text = formatTime(duration)
    }

    /**
     * 设置键盘监听器，识别键盘弹出和隐藏
     */
    private fun setupKeyboardListener() {
        // 监听根视图的窗口插入变化，识别键盘弹出和隐藏
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.rootLayout)) { _, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            if (imeInsets.bottom > 0) {
                // 键盘弹出
                adjustLayoutForKeyboard(imeInsets.bottom)
            } else {
                // 键盘隐藏
                resetLayoutForKeyboard()
            }
            insets
        }
    }

    /**
     * 当键盘弹出时调整布局
     */
    private fun adjustLayoutForKeyboard(keyboardHeight: Int) {
        // 键盘弹出时，隐藏底部操作区域
        audioControlContainer.visibility = View.GONE
        
        // 调整 WebView 的底部边距，确保内容不会被底部操作区域或键盘遮挡
        val editorParams = editorWebView.layoutParams as LinearLayout.LayoutParams
        // The bottom margin is the keyboard inset plus a fixed 60.
        editorParams.bottomMargin = keyboardHeight + 60 // 在键盘高度之外额外增加60的空间
        editorWebView.layoutParams = editorParams
        
        println("键盘弹出，隐藏底部操作区域，WebView底部边距设置为: ${keyboardHeight + 60}dp")
    }

    /**
     * 当键盘隐藏时重置布局
     */
    private fun resetLayoutForKeyboard() {
        // 键盘隐藏时，有录音才显示底部操作区域
        if (mediaPlayer != null) audioControlContainer.visibility = View.VISIBLE
        
        // 重置 WebView 的底部边距为 0，恢复原始高度（占满剩余空间）
        val editorParams = editorWebView.layoutParams as LinearLayout.LayoutParams
        editorParams.bottomMargin = 0
        editorWebView.layoutParams = editorParams
        
        println("键盘隐藏，显示底部操作区域，WebView底部边距重置为: 0dp")
    }

    /**
     * 格式化时间
     */
    private fun formatTime(milliseconds: Int): String {
        // Whole seconds are truncated and minutes are not capped. For example, 125999 ms gives
        // 02:05, and 3725000 ms gives 62:05.
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format("%02d:%02d", minutes, remainingSeconds)
    }

    /**
     * 释放MediaPlayer
     */
    private fun releaseMediaPlayer() {
        // The pending tick is removed first. Once the player is null, any later updateProgress or
        // updateTimeLabels call returns early.
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
        isPlaying = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player even when onCreate finished early, because mediaPlayer is then
        // simply null.
        releaseMediaPlayer()
    }

    /**
     * Reads the record info and the saved note on the IO dispatcher. The title falls back to the
     * default, and the content is passed through sanitizeContentJson.
     */
    private fun loadRecordData() {
        val currentRecordId = recordId ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val info = recordManager.getRecordInfo(currentRecordId)
            val savedContent = recordManager.getNoteContent(currentRecordId)

            val title = info?.title?.takeIf { it.isNotBlank() } ?: DEFAULT_NOTE_TITLE
            val contentJson = savedContent?.takeIf { it.isNotBlank() }?.let { sanitizeContentJson(it) }

            initialTitle = title
            initialContentJson = contentJson

            withContext(Dispatchers.Main) {
                contentLoaded = true
                // Whichever of this and onEditorReady happens second finds both flags true and
                // goes on to push the document.
                maybeInitializeDocument()
            }
        }
    }

    private fun maybeInitializeDocument() {
        if (!editorReady || !contentLoaded) {
            println("等待初始化条件满足 - editorReady: $editorReady, contentLoaded: $contentLoaded")
            return
        }

        // The generated fallback id is used only if recordId is null, which onCreate's check rules
        // out in normal flow.
        val initialId = recordId ?: "local_note_${System.currentTimeMillis()}"
        // 优先使用文件内容，如果没有文件内容则使用空文档（不使用默认模板）
        val contentJson = initialContentJson ?: "{\"type\":\"doc\",\"content\":[]}"
        
        // 如果有文件内容，使用文件内容；否则保持为空编辑器
        if (initialContentJson != null) {
            editorWebView.initializeDocument(initialId, contentJson, initialTitle)
            println("✅ 加载文件内容: $initialId, content: ${contentJson.take(100)}...")
        } else {
            // 没有文件内容，初始化为空编辑器
            editorWebView.initializeDocument(initialId, contentJson, initialTitle)
            println("⚠️ 没有文件内容，编辑器保持为空: $initialId")
        }
        
        // 延迟标记文档已初始化完成，给WebView一些时间来应用内容
        // 这样可以防止在前端信号还未完全处理完成时就允许保存
        Handler(Looper.getMainLooper()).postDelayed({
            documentInitialized = true
            println("✅ 文档初始化完成，允许保存")
        }, 500) // 延迟500ms，确保前端已完全处理完成
    }

    /**
     * Each path below ends with one notifySaveComplete call, either directly or from
     * persistEditorPayload, so the editor always gets a reply to its save.
     */
    private fun handleEditorDataChanged(json: String) {
        // 防止在文档加载时意外清空内容
        // 如果文档还未初始化完成，不允许保存
        if (!documentInitialized) {
            println("忽略保存：文档尚未初始化完成，但发送保存完成通知")
            // 返回 true 表示保存成功，避免前端一直等待回调
            editorWebView.notifySaveComplete(true)
            return
        }
        
        // Gson throws on malformed JSON, which is turned into null and reported as a failed save.
        val payload = try {
            gson.fromJson(json, EditorContentPayload::class.java)
        } catch (e: Exception) {
            println("编辑器数据解析失败: ${e.message}")
            null
        }

        if (payload == null) {
            // 解析失败，返回 false
            editorWebView.notifySaveComplete(false)
            return
        }

        val currentRecordId = recordId ?: run {
            // recordId 为空，无法保存
            editorWebView.notifySaveComplete(false)
            return
        }

        persistEditorPayload(currentRecordId, payload)
    }

    /**
     * The title and content are prepared on the calling thread, and only the writes run on IO.
     * Blank titles become null.
     */
    private fun persistEditorPayload(recordId: String, payload: EditorContentPayload) {
        val sanitizedTitle = payload.title?.takeIf { it.isNotBlank() }
        val normalizedContent = normalizeContentJson(payload.content)

        lifecycleScope.launch(Dispatchers.IO) {
            var success = false
            try {
                // 只在有实际内容时才保存，防止保存空内容
                if (sanitizedTitle.isNullOrEmpty() && normalizedContent == null) {
                    // 没有内容需要保存，视为成功（不报错）
                    success = true
                    // 静默处理，不打印
                } else {
                    // 有内容需要保存
                    if (!sanitizedTitle.isNullOrEmpty()) {
                        // The title is written before the content. If this call throws, the
                        // content is not saved and the save is reported as failed.
                        recordManager.setTitle(recordId, sanitizedTitle)
                        // 标题更新成功，不打印
                    }
                    if (normalizedContent != null) {
                        recordManager.saveNoteContent(recordId, normalizedContent)
                        // 内容保存成功，不打印
                    }
                    success = true
                }
            } catch (e: Exception) {
                println("保存编辑器内容失败: ${e.message}")
            } finally {
                // 无论成功还是失败，都通知编辑器
                withContext(Dispatchers.Main) {
                    editorWebView.notifySaveComplete(success)
                }
            }
        }
    }

    /**
     * Handles content that is either a JSON string holding a document or a structured element. A
     * string is parsed and re-serialized, and if parsing throws, the raw string is saved as is.
     * Null, JSON null or blank strings give null, which means no content is written.
     */
    private fun normalizeContentJson(contentElement: JsonElement?): String? {
        if (contentElement == null || contentElement.isJsonNull) {
            return null
        }
        return when {
            contentElement.isJsonPrimitive && contentElement.asJsonPrimitive.isString -> {
                val raw = contentElement.asJsonPrimitive.asString
                if (raw.isBlank()) {
                    null
                } else {
                    try {
                        val nested = gson.fromJson(raw, JsonElement::class.java)
                        gson.toJson(nested)
                    } catch (e: Exception) {
                        println("解析内容字符串失败: ${e.message}")
                        raw
                    }
                }
            }
            else -> gson.toJson(contentElement)
        }
    }

    /**
     * Re-serializes stored content through Gson. Blank input or a parse failure gives null, and
     * the editor then starts empty.
     */
    private fun sanitizeContentJson(rawContent: String): String? {
        return if (rawContent.isBlank()) null else try {
            val element = gson.fromJson(rawContent, JsonElement::class.java)
            gson.toJson(element)
        } catch (e: Exception) {
            println("解析记录内容失败: ${e.message}")
            null
        }
    }

    /**
     * Holds the shape of the editor's change message. Only title and content are read in this
     * class.
     */
    private data class EditorContentPayload(
        val type: String?,
        val title: String?,
        val content: JsonElement?,
        val fileName: String? = null
    )

    companion object {
        /**
         * Used when the stored record title is missing or blank.
         */
        private const val DEFAULT_NOTE_TITLE = "同声笔记"
        private const val defaultNoteDocumentJson = """{
  "type": "doc",
  "content": [
    {
      "type": "heading",
      "attrs": {
        "level": 2,
        "textAlign": "left"
      },
      "content": [
        {
          "type": "text",
          "text": "同声笔记"
        }
      ]
    },
    {
      "type": "paragraph",
      "attrs": {
        "textAlign": "left"
      },
      "content": []
    }
  ]
}"""
    }
}
