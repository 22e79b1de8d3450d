/*
 * Runs a live translation screen that captures system audio, streams it to a translation service
 * under a billed session, and writes the returned text into a note editor and a floating window. A
 * start checks RECORD_AUDIO and a screen-capture grant, asks the billing API for a session id, and
 * connects the translation manager with it. onTranslationManagerDidConnect then creates the note
 * record on a first start, or restarts capture, timer and heartbeat on a resume. The fields
 * sessionId, currentRecordId, isFirstStart, isSessionActive, isTimerRunning and
 * isWaitingForTranslationConnection are shared by these callbacks and decide which path a button
 * press or callback takes. A pause ends billing but keeps the record and the capture foreground
 * service, while an end marks the record completed and finishes the activity.
 */
package com.lormemex.trans

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.lormemex.trans.activity.LoginActivity
import com.lormemex.trans.activity.RecordingManager
import com.lormemex.trans.activity.VipPurchaseActivity
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.BillingException
import com.lormemex.trans.api.BillingStartException
import com.lormemex.trans.api.UnauthorizedException
import com.lormemex.trans.api.model.BillingEndResponse
import com.lormemex.trans.api.model.BillingHeartbeatResponse
import com.lormemex.trans.api.model.BillingStartRequest
import com.lormemex.trans.api.model.BillingStartResponse
import com.lormemex.trans.api.model.Language
import com.lormemex.trans.dialog.LanguageSelectionDialog
import com.lormemex.trans.dialog.MessageDialog
import com.lormemex.trans.manager.LanguageManager
import com.lormemex.trans.manager.NoteType
import com.lormemex.trans.manager.RecordManager
import com.lormemex.trans.manager.RecordStatus
import com.lormemex.trans.manager.TranslationManager
import com.lormemex.trans.manager.TranslationManagerDelegate
import com.lormemex.trans.manager.TranslationResult
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.service.ScreenCaptureForegroundService
import com.lormemex.trans.utils.DeviceInfoUtils
import com.lormemex.trans.widget.EditorWebView
import com.lormemex.trans.widget.FloatingTranslationWindow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own TranslationManagerDelegate, so the connection, send and result callbacks from
 * the TranslationManager built in setupManagers land here and change the session fields directly.
 */
class LiveTranslationActivity : AppCompatActivity(), TranslationManagerDelegate {
    
    // ===== UI组件 =====
    private lateinit var customHeaderView: android.widget.FrameLayout
    private lateinit var backButtonContainer: android.widget.FrameLayout
    private lateinit var backButton: ImageButton
    private lateinit var liveBadge: TextView
    private lateinit var recordingTimeLabel: TextView
    private lateinit var titleLabel: TextView
    private lateinit var settingsButton: ImageButton
    
    /**
     * Internal rather than private, so other code in the module can reach the editor, the start
     * button, sessionId, currentRecordId, recordManager and documentInitialized.
     */
    internal lateinit var editorWebView: EditorWebView
    
    private lateinit var configCardView: CardView
    private lateinit var customSegmentedControl: android.widget.FrameLayout
    private lateinit var segmentIndicator: android.view.View
    private lateinit var configTabButton: Button
    private lateinit var styleTabButton: Button
    private lateinit var functionTabButton: Button
    private lateinit var carouselViewPager: ViewPager2
    internal lateinit var startLiveTranslationButton: Button
    
    private lateinit var bottomContainerView: android.widget.LinearLayout
    private lateinit var smallWindowButton: ImageButton
    private lateinit var bookmarkButton: ImageButton
    private lateinit var playPauseButton: ImageButton
    private lateinit var endButton: ImageButton
    
    // ===== 状态变量 =====
    private var configCardVisible = true
    /**
     * Index 0 to 2 of the selected config tab, matching the three tab buttons and the pager page;
     * the indicator x position is derived from it.
     */
    private var currentTab = 0
    /**
     * Set by switchTab just before it moves the pager, so onPageSelected can tell a tab click from
     * a swipe and leave alone the indicator that switchTab already animated.
     */
    private var isTabClick = false
    /**
     * Shared by both animated indicator moves, so a click and a settled swipe ease the same way.
     */
    private val indicatorInterpolator = AccelerateDecelerateInterpolator()
    /**
     * True only between a successful translation connection and a pause, an end or a 4002 stop;
     * togglePlayPause, the start button and endSession branch on it.
     */
    private var isSessionActive = false
    /**
     * True until the first connection of a session and chooses between creating a new record and
     * resuming the current one; resetSessionState sets it back, so the next start makes a new
     * record.
     */
    private var isFirstStart = true
    /**
     * Counts seconds from the first start of the session and is not cleared by a pause; it is
     * written to the record on each tick and once more at the end.
     */
    private var elapsedTimeSeconds: Long = 0
    /**
     * Also read by endSession and handleInsufficientBalance, so a paused session whose timer still
     * runs still counts as in progress.
     */
    private var isTimerRunning = false
    /**
     * Kept so the pulsing LIVE colour can be cancelled; the animator repeats without end until
     * then.
     */
    private var liveBadgeAnimator: ValueAnimator? = null
    
    // ===== 管理器 =====
    private var timerHandler: Handler? = null
    /**
     * Kept so stopTimer can remove the queued tick; startTimer replaces it on each start.
     */
    private var timerRunnable: Runnable? = null
    
    /**
     * Server session id from the start-billing response; each pause-and-resume gets a new one, and
     * the end call and heartbeat use the latest.
     */
    internal var sessionId: String? = null
    /**
     * Non-null exactly while the heartbeat is scheduled, which lets startBillingManager return
     * early on a second call.
     */
    private var billingExecutor: ScheduledExecutorService? = null
    private var billingRunnable: Runnable? = null
    /**
     * Note record for this session: set on the first connection, kept across pauses, and cleared
     * only by resetSessionState.
     */
    internal var currentRecordId: String? = null
    internal var recordManager: RecordManager? = null

    /**
     * One Gson instance serves the note JSON round trips and the cached language prefs.
     */
    private val gson = Gson()
    /**
     * Fallback note: a doc with a level-2 heading holding DEFAULT_NOTE_TITLE, interpolated when
     * the string is built, and one empty paragraph; used when there is no record or its content is
     * blank or fails to parse.
     */
    private val defaultNoteDocumentJson =
        """
        {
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
                  "text": "$DEFAULT_NOTE_TITLE"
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
        }
        """.trimIndent()

    // API服务
    private val apiService = ApiService.getInstance()
    
    // UserManager
    private val userManager: UserManager by lazy {
        // Lazy, so the instance is first requested when a billing call needs a token, after the
        // activity context exists.
        UserManager.getInstance(this)
    }
    
    /**
     * Work to run once the screen-capture grant arrives; set by
     * ensureScreenAudioCapturePermission, then run or dropped in onActivityResult.
     */
    private var pendingMediaProjectionContinuation: (() -> Unit)? = null
    /**
     * Differs from the companion request codes, so onActivityResult can route the capture result.
     */
    private val SCREEN_CAPTURE_REQUEST_CODE = 2001
    
    // ===== 语言管理 =====
    private val languageManager: LanguageManager by lazy {
        // Its sourceLanguages and targetLanguages lists are read directly, and the code here
        // handles them being empty until refreshLanguages succeeds.
        LanguageManager.getInstance(this)
    }
    /**
     * Null only before setDefaultLanguages runs; updateLanguageLabels fills in a built-in default
     * if it is still null.
     */
    private var currentSourceLanguage: Language? = null
    private var currentTargetLanguage: Language? = null
    
    /**
     * Private prefs file holding each chosen language as Gson JSON under cached_source_language
     * and cached_target_language.
     */
    private val languagePrefs: SharedPreferences by lazy {
        getSharedPreferences("live_translation_language_prefs", Context.MODE_PRIVATE)
    }

    // ===== 生命周期方法 =====
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order of the setup steps matters: setupUI binds the views that every later step
        // uses, and initializeLanguages comes last so its language codes reach the translation
        // manager that setupManagers builds.
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_live_translation)

        // Made once per activity, so every save that still carries the default title, and the
        // record itself, get the same timestamped title.
        generatedDefaultTitle = generateDefaultTitle()
        
        // 初始化UI
        setupUI()
        
        // 设置约束
        setupConstraints()
        
        // 设置屏幕保持常亮
        setupScreenAlwaysOn()
        
        // 设置键盘监听
        setupKeyboardListener()
        
        // 初始化悬浮窗
        setupFloatingWindow()
        
        // 初始化管理器
        setupManagers()
        
        // 初始化语言数据
        initializeLanguages()
    }

    private var generatedDefaultTitle: String? = null

    /**
     * Returns DEFAULT_NOTE_TITLE, an underscore, and the current local time as twelve digits, two
     * each for year, month, day, hour, minute and second.
     */
    private fun generateDefaultTitle(): String {
        val formatter = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
        return "${DEFAULT_NOTE_TITLE}_${formatter.format(Date())}"
    }
    
    // ===== UI设置方法 =====
    
    private fun setupUI() {
        // initUIComponents must run first, since each later step uses the lateinit views it
        // assigns.
        println("=== 开始设置UI ===")

        // 透明状态栏，内容延伸到状态栏下方，状态栏使用深色图标
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN lets content draw under the transparent status bar, which is why
        // initUIComponents pushes the header down by the status bar inset.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        // 设置背景图片
        findViewById<android.view.View>(R.id.backgroundImageView).setBackgroundResource(R.drawable.bg_color)

        println("背景图片已设置")

        // 初始化UI组件
        initUIComponents()

        println("UI组件初始化完成")

        // 设置自定义头部
        setupCustomHeader()
        
        println("自定义头部设置完成")
        
        // 设置WebView
        setupWebView()
        
        println("WebView设置完成")
        
        // 设置配置卡片
        setupConfigCard()
        
        println("配置卡片设置完成")
        
        // 设置底部操作区域
        setupBottomOperationArea()
        
        println("底部操作区域设置完成")
        
        println("=== UI设置完成 ===")
    }
    
    /**
     * Binds every lateinit view by id; reading any of them before this runs throws.
     */
    private fun initUIComponents() {
        println("开始初始化UI组件...")

        customHeaderView = findViewById<android.widget.FrameLayout>(R.id.customHeaderView)
        println("customHeaderView: ${customHeaderView != null}")
        
        // ===== 导航栏外边距：顶部留出状态栏高度 =====
        ViewCompat.setOnApplyWindowInsetsListener(customHeaderView) { v, insets ->
            val safeAreaInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val topInset = safeAreaInsets.top // 状态栏高度
            
            // 直接设置导航栏的marginTop（外边距）
            val layoutParams = v.layoutParams as? ViewGroup.MarginLayoutParams
            // The status bar height in pixels becomes the header's top margin, so the header sits
            // just below the transparent bar.
            layoutParams?.topMargin = topInset
            v.layoutParams = layoutParams
            
            println("导航栏外边距（marginTop）设置为: ${topInset}")
            
            insets
        }
        
        backButtonContainer = findViewById<android.widget.FrameLayout>(R.id.backButtonContainer)
        backButton = findViewById<ImageButton>(R.id.backButton)
        println("backButton: ${backButton != null}")
        liveBadge = findViewById<TextView>(R.id.liveBadge)
        println("liveBadge: ${liveBadge != null}")
        recordingTimeLabel = findViewById<TextView>(R.id.recordingTimeLabel)
        titleLabel = findViewById<TextView>(R.id.titleLabel)
        settingsButton = findViewById<ImageButton>(R.id.settingsButton)
        
        editorWebView = findViewById<EditorWebView>(R.id.editorWebView)
        println("editorWebView: ${editorWebView != null}")
        
        configCardView = findViewById<CardView>(R.id.configCardView)
        customSegmentedControl = findViewById<android.widget.FrameLayout>(R.id.customSegmentedControl)
        segmentIndicator = findViewById<android.view.View>(R.id.segmentIndicator)
        configTabButton = findViewById<Button>(R.id.configTabButton)
        styleTabButton = findViewById<Button>(R.id.styleTabButton)
        functionTabButton = findViewById<Button>(R.id.functionTabButton)
        carouselViewPager = findViewById<ViewPager2>(R.id.carouselViewPager)
        startLiveTranslationButton = findViewById<Button>(R.id.startLiveTranslationButton)
        
        bottomContainerView = findViewById<android.widget.LinearLayout>(R.id.bottomContainerView)
        smallWindowButton = findViewById<ImageButton>(R.id.smallWindowButton)
        bookmarkButton = findViewById<ImageButton>(R.id.bookmarkButton)
        playPauseButton = findViewById<ImageButton>(R.id.playPauseButton)
        endButton = findViewById<ImageButton>(R.id.endButton)
        
        println("UI组件初始化完成")
    }
    
    private fun setupCustomHeader() {
        // 返回按钮
        backButton.setImageResource(R.drawable.chevron_left)
        backButton.setOnClickListener {
            onBackPressed()
        }
        
        // 录音时长标签
        recordingTimeLabel.text = "00:00"
        // Hidden until a session starts; updateBackButtonForRecording shows it together with the
        // LIVE badge.
        recordingTimeLabel.visibility = View.GONE
        
        // 标题
        titleLabel.text = "直播翻译"
        
        // 设置按钮
        settingsButton.setImageResource(R.drawable.gearshape)
        // The gear button only brings the config card back; see showSettings.
        settingsButton.setOnClickListener {
            showSettings()
        }
    }
    
    private fun setupWebView() {
        // 设置编辑器代理
        editorWebView.setDelegate(object : EditorWebView.EditorWebViewDelegate {
            // The editor fires this once loaded; loadInitialEditorContent guards against a second
            // call, so a repeated ready event does not reload the note.
            override fun onEditorReady() {
                println("编辑器已准备就绪")
                loadInitialEditorContent()
            }

            // Each editor change arrives as a JSON string and must be answered with
            // notifySaveComplete; handleEditorDataChanged does so on every path that does not go
            // on to persist.
            override fun onDataChanged(data: String) {
                handleEditorDataChanged(data)
            }

            override fun onError(message: String) {
                println("编辑器错误: $message")
            }
        })

        // 加载编辑器
        editorWebView.loadEditorFromAssets()
    }
    
    private fun setupConstraints() {
    }

    /**
     * Guards loadInitialEditorContent, so the first document is loaded at most once per activity.
     */
    private var hasInitializedEditorContent = false
    /**
     * Until this is true, handleEditorDataChanged reports each change as saved without storing it.
     */
    internal var documentInitialized = false

    /**
     * Reads the title and content on the IO dispatcher and hands them to the editor on the main
     * thread. With no record yet, as before the first connection, the default document and title
     * are used and the note id is local_note_ followed by the current milliseconds.
     */
    private fun loadInitialEditorContent() {
        if (hasInitializedEditorContent) return
        hasInitializedEditorContent = true

        CoroutineScope(Dispatchers.IO).launch {
            // Read once, so the title, the content and the note id all come from the same record
            // even if a connection sets currentRecordId meanwhile.
            val recordId = currentRecordId

            // A blank stored title falls back to DEFAULT_NOTE_TITLE, as does a missing record or
            // record manager.
            val storedTitle = recordId?.let { id ->
                recordManager?.getRecordInfo(id)?.title?.takeIf { it.isNotBlank() }
            } ?: DEFAULT_NOTE_TITLE

            // 没有记录ID时使用默认文档
            val contentJson = if (recordId == null) {
                defaultNoteDocumentJson
            } else {
                sanitizeContentJson(recordManager?.getNoteContent(recordId))
            }

            val noteId = recordId ?: "local_note_${System.currentTimeMillis()}"

            // The editor is a WebView, so the load has to go back to the main thread.
            withContext(Dispatchers.Main) {
                loadInitialEditorContentDocument(noteId, contentJson, storedTitle)
            }
        }
    }

    /**
     * Returns the stored note JSON re-serialized by Gson, or the default document when the input
     * is null, blank or does not parse; a stored value of only spaces, for example, yields the
     * default heading document.
     */
    private fun sanitizeContentJson(rawContent: String?): String {
        if (rawContent.isNullOrBlank()) {
            return defaultNoteDocumentJson
        }

        return try {
            val element = gson.fromJson(rawContent, JsonElement::class.java)
            gson.toJson(element)
        } catch (e: Exception) {
            println("解析记录内容失败，使用默认文档: ${e.message}")
            defaultNoteDocumentJson
        }
    }

    /**
     * Every early return still calls notifySaveComplete, so the editor is never left waiting: true
     * when the change is deliberately not stored (document not ready, no record yet) and false
     * when the payload cannot be read.
     */
    private fun handleEditorDataChanged(data: String) {
        println("编辑器数据变化: $data")

        if (!documentInitialized) {
            println("忽略保存：文档尚未初始化完成")
            editorWebView.notifySaveComplete(true)
            return
        }

        val payload = try {
            gson.fromJson(data, EditorContentPayload::class.java)
        } catch (e: Exception) {
            println("编辑器数据解析失败: ${e.message}")
            editorWebView.notifySaveComplete(false)
            return
        }

        // Gson returns null instead of throwing for empty input, so this is a second failure path.
        if (payload == null) {
            println("编辑器数据解析结果为空")
            editorWebView.notifySaveComplete(false)
            return
        }

        val recordId = currentRecordId
        // Before the first connection there is no record to write to, so the change is
        // acknowledged as saved and nothing is written here.
        if (recordId == null) {
            println("编辑器数据变化：当前没有记录ID，暂存数据等待记录创建")
            editorWebView.notifySaveComplete(true)
            return
        }

        persistEditorPayload(recordId, payload)
    }

    /**
     * A blank title or the bare DEFAULT_NOTE_TITLE is replaced by generatedDefaultTitle, so a note
     * still headed by the default text is stored under the timestamped name; any other title is
     * kept as typed.
     */
    private fun persistEditorPayload(recordId: String, payload: EditorContentPayload) {
        // 标题为空或仍为默认标题时，使用生成的带时间戳的标题
        val title = if (payload.title.isNullOrBlank()) {
            generatedDefaultTitle
        } else if (payload.title == DEFAULT_NOTE_TITLE) {
            generatedDefaultTitle
        } else payload.title

        // Content may come as an object or as a JSON string; null here means there is no content
        // to write.
        val contentJsonString = normalizeContentJson(payload.content)

        // Title and content are each written only when non-null. The editor is told the real
        // outcome after the IO work.
        CoroutineScope(Dispatchers.IO).launch {
            persistEditorPayloadBody(title, contentJsonString, recordId)
        }
    }

    /**
     * Turns the editor's content field into a JSON string or null. Null or JSON null gives null. A
     * string is treated as encoded JSON, so "{\"a\":1}" becomes {"a":1}, a blank string gives
     * null, and a string that does not parse is kept as it is. Any other element is serialized
     * directly.
     */
    private fun normalizeContentJson(contentElement: JsonElement?): String? {
        if (contentElement == null || contentElement.isJsonNull) return null
        if (contentElement.isJsonPrimitive && contentElement.asJsonPrimitive.isString) {
            val raw = contentElement.asJsonPrimitive.asString
            if (raw.isBlank()) {
                return null
            }
            return try {
                val element = gson.fromJson(raw, JsonElement::class.java)
                gson.toJson(element)
            } catch (e: Exception) {
                println("解析内容字符串失败，直接保存原始数据: ${e.message}")
                // Keeping the raw text means a save is not lost when the editor sends content that
                // is not JSON.
                raw
            }
        }
        return gson.toJson(contentElement)
    }

    /**
     * Shape of the editor's change message; only title and content are read here.
     */
    private data class EditorContentPayload(
        val type: String?,
        val title: String?,
        val content: JsonElement?,
        val fileName: String? = null
    )
    
    private fun setupConfigCard() {
        /**
         * Each tab gets a 20 dp icon to the left of its label; see setButtonDrawableSize.
         */
        setButtonDrawableSize(configTabButton, R.drawable.gearshape, 20)
        setButtonDrawableSize(styleTabButton, R.drawable.wand_stars, 20)
        setButtonDrawableSize(functionTabButton, R.drawable.slider_horizontal, 20)

        configTabButton.setOnClickListener {
            switchTab(0)
        }
        
        styleTabButton.setOnClickListener {
            switchTab(1)
        }
        
        functionTabButton.setOnClickListener {
            switchTab(2)
        }
        
        // 设置ViewPager2
        val pagerAdapter = ConfigPagerAdapter(this)
        /**
         * Page i belongs to tab i: switchTab and onPageSelected use the same index for both.
         */
        carouselViewPager.adapter = pagerAdapter
        carouselViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Drags the indicator with the swipe; the page index plus the fraction scrolled gives
            // its position.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                updateIndicatorPositionForOffset(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // After a tab click the indicator is already animating to the tab, so only the
                // button states are refreshed; after a swipe the indicator is animated to the
                // settled page.
                val moveIndicator = !isTabClick
                currentTab = position
                updateTabSelection(moveIndicator, moveIndicator)
                // Cleared here so the next page change, if it is a swipe, moves the indicator
                // again.
                isTabClick = false
            }
        })
        
        // 开始直播翻译按钮
        startLiveTranslationButton.setOnClickListener {
            // The same button starts or ends a session. A paused session counts as not active, so
            // pressing it calls startFirstSession, and because isFirstStart is then false,
            // onTranslationManagerDidConnect follows the resume path under the same record.
            if (isSessionActive) {
                // 正在直播翻译，点击后结束翻译
                endSession()
            } else {
                // 不在直播翻译，点击后开始翻译
                startFirstSession()
            }
        }
        
        // 默认显示配置卡片
        configCardView.visibility = View.VISIBLE
        configCardVisible = true
        /**
         * The card and the bottom bar are shown one at a time; showConfigCard and hideConfigCard
         * keep that pairing.
         */
        bottomContainerView.visibility = View.GONE
        
        // 默认选中第一个tab
        switchTab(0)

        /**
         * switchTab(0) above cannot place the indicator because the control has no width before
         * layout; this one-shot listener places it, without animation, once the control is
         * measured.
         */
        customSegmentedControl.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on its first call, so later layouts such as keyboard changes do not snap
                // the indicator back.
                customSegmentedControl.viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateTabSelection(animateIndicator = false)
            }
        })
    }
    
    /**
     * Selects a tab from a button click. When it is already the current tab and page, only the
     * appearance is refreshed. Otherwise the indicator is animated here and the pager jumps
     * without smooth scrolling, so onPageScrolled reports no in-between offsets.
     */
    private fun switchTab(tabIndex: Int) {
        if (currentTab == tabIndex && carouselViewPager.currentItem == tabIndex) {
            updateTabSelection()
            return
        }

        currentTab = tabIndex
        updateTabButtons()
        animateIndicatorToTab(tabIndex)

        // Set before setCurrentItem, since the page-selected callback it marks can arrive during
        // that call.
        isTabClick = true
        carouselViewPager.setCurrentItem(tabIndex, false)
    }
    
    /**
     * The two flags let a caller refresh the button styles without touching the indicator
     * (moveIndicator false) or jump it straight into place (animateIndicator false).
     */
    private fun updateTabSelection(animateIndicator: Boolean = true, moveIndicator: Boolean = true) {
        updateTabButtons()
        if (moveIndicator) {
            updateSegmentIndicatorPosition(animateIndicator)
        }
    }
    
    private fun updateTabButtons() {
        configTabButton.isSelected = (currentTab == 0)
        styleTabButton.isSelected = (currentTab == 1)
        functionTabButton.isSelected = (currentTab == 2)

        updateTabAppearance(configTabButton, currentTab == 0)
        updateTabAppearance(styleTabButton, currentTab == 1)
        updateTabAppearance(functionTabButton, currentTab == 2)
    }

    private fun updateTabAppearance(button: Button, isSelected: Boolean) {
        // Text and icon colour are the same in both states; only the bold typeface marks the
        // selected tab.
        val textColor = Color.parseColor("#111111")
        button.setTextColor(textColor)
        button.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        button.compoundDrawableTintList = ColorStateList.valueOf(textColor)
    }

    /**
     * Converts sizeDp to pixels with the display density and truncates: 20 dp at density 2.75
     * gives 55 px. setCompoundDrawables uses these bounds as given, unlike the intrinsic-bounds
     * variant.
     */
    private fun setButtonDrawableSize(button: Button, drawableResId: Int, sizeDp: Int) {
        val drawable = ContextCompat.getDrawable(this, drawableResId)
        val density = resources.displayMetrics.density
        val sizePx = (sizeDp * density).toInt()
        drawable?.setBounds(0, 0, sizePx, sizePx)
        button.setCompoundDrawables(drawable, null, null, null)
    }

    /**
     * Width of one of the three segments in pixels; valid only after ensureSegmentMetrics has
     * returned true.
     */
    private var segmentWidthPx: Float = 0f
    /**
     * Left edge of the first segment, which is the control's left padding.
     */
    private var indicatorBaseX: Float = 0f

    /**
     * Recomputes the segment width from the control's current width and sizes the indicator to one
     * segment. It returns false while views are unbound or the control has no usable width, and
     * every indicator method then does nothing. Example: a width of 330 px with 15 px padding on
     * each side gives 300 px available, 100 px per segment and a base x of 15.
     */
    private fun ensureSegmentMetrics(): Boolean {
        if (!::segmentIndicator.isInitialized || !::customSegmentedControl.isInitialized) {
            return false
        }

        val totalWidth = customSegmentedControl.width
        if (totalWidth <= 0) {
            return false
        }

        val horizontalPadding = customSegmentedControl.paddingLeft + customSegmentedControl.paddingRight
        val availableWidth = totalWidth - horizontalPadding
        if (availableWidth <= 0) {
            return false
        }

        segmentWidthPx = availableWidth / 3f
        val indicatorWidth = segmentWidthPx.roundToInt()
        val layoutParams = segmentIndicator.layoutParams as FrameLayout.LayoutParams
        // The layout params are reassigned only when they differ, since each assignment requests a
        // new layout.
        if (layoutParams.width != indicatorWidth || layoutParams.height != FrameLayout.LayoutParams.MATCH_PARENT) {
            layoutParams.width = indicatorWidth
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
            segmentIndicator.layoutParams = layoutParams
        }

        indicatorBaseX = customSegmentedControl.paddingLeft.toFloat()
        return true
    }

    private fun updateSegmentIndicatorPosition(animate: Boolean = true) {
        if (!ensureSegmentMetrics()) return

        // With the example metrics, tab 2 gives 15 + 2 × 100 = 215 px.
        val offset = currentTab * segmentWidthPx
        val targetX = indicatorBaseX + offset

        // The animated move takes 220 ms; the immediate path is used for the first placement after
        // layout.
        if (animate) {
            segmentIndicator.animate()
                .x(targetX)
                .setDuration(220)
                .setInterpolator(indicatorInterpolator)
                .start()
        } else {
            segmentIndicator.x = targetX
        }
    }

    private fun updateIndicatorPositionForOffset(position: Int, positionOffset: Float) {
        if (!ensureSegmentMetrics()) return

        // Position plus offset runs from 0 to 2 across the three pages. Halfway from page 1 to
        // page 2 gives 1.5, so x = 15 + 150 = 165 px with the example metrics. The clamp keeps the
        // indicator inside the control for values outside that range.
        val progress = (position + positionOffset).coerceIn(0f, 2f)
        val offset = progress * segmentWidthPx
        segmentIndicator.x = indicatorBaseX + offset
    }

    /**
     * Same target as updateSegmentIndicatorPosition but for an explicit index, and always
     * animated.
     */
    private fun animateIndicatorToTab(tabIndex: Int) {
        if (!ensureSegmentMetrics()) return

        val targetX = indicatorBaseX + tabIndex * segmentWidthPx
        segmentIndicator.animate()
            .x(targetX)
            .setDuration(220)
            .setInterpolator(indicatorInterpolator)
            .start()
    }
    
    /**
     * Slides the card up from below and hides the bottom bar at once. It returns early when the
     * card is already showing, so repeated calls during pause and end do not restart the
     * animation.
     */
    private fun showConfigCard() {
        if (configCardVisible) return
        
        // The flag flips before the animation, so the keyboard handlers treat the card as visible
        // right away.
        configCardVisible = true
        bottomContainerView.visibility = View.GONE
        
        // 使用post确保视图完成布局后再执行动画
        configCardView.post {
            // 获取卡片高度（如果高度为0，使用屏幕高度作为fallback）
            val cardHeight = if (configCardView.height > 0) {
                configCardView.height.toFloat()
            } else {
                // 如果高度还未计算完成，使用屏幕高度
                resources.displayMetrics.heightPixels.toFloat()
            }
            
            // 设置初始位置（从屏幕底部滑入）
            configCardView.visibility = View.VISIBLE
            // Starting one card height below its resting place makes the card slide in from its
            // own bottom edge over 400 ms; while its height is still 0, the screen height is used
            // so it still starts off screen.
            configCardView.translationY = cardHeight
            
            // 执行动画
            configCardView.animate()
                .translationY(0f)
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }
    
    /**
     * Slides the card down by its height over 400 ms, then makes it GONE and resets its
     * translation to 0 so the next showConfigCard starts from a known offset. The bottom bar
     * appears at once, without waiting for the slide.
     */
    internal fun hideConfigCard() {
        if (!configCardVisible) return
        
        configCardVisible = false
        
        // 获取卡片高度（如果高度为0，使用屏幕高度作为fallback）
        val cardHeight = if (configCardView.height > 0) {
            configCardView.height.toFloat()
        } else {
            // 如果高度还未计算完成，使用屏幕高度
            resources.displayMetrics.heightPixels.toFloat()
        }
        
        configCardView.animate()
            .translationY(cardHeight)
            .setDuration(400)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                configCardView.visibility = View.GONE
                configCardView.translationY = 0f
            }
            .start()
        
        bottomContainerView.visibility = View.VISIBLE
    }
    
    /**
     * Sets icons and click actions for the four bottom controls; the bar stays hidden until
     * hideConfigCard shows it.
     */
    private fun setupBottomOperationArea() {
        smallWindowButton.setImageResource(R.drawable.pip_enter)
        smallWindowButton.setOnClickListener {
            toggleSmallWindow()
        }
        
        bookmarkButton.setImageResource(R.drawable.bookmark)
        bookmarkButton.setOnClickListener {
            addBookmark()
        }
        
        playPauseButton.setImageResource(R.drawable.play_fill)
        playPauseButton.setOnClickListener {
            togglePlayPause()
        }
        
        endButton.setImageResource(R.drawable.stop_fill)
        endButton.setOnClickListener {
            endSession()
        }
        
        bottomContainerView.visibility = View.GONE
    }
    
    /**
     * Keeps the screen on for the whole activity; onDestroy clears the flag.
     */
    private fun setupScreenAlwaysOn() {
        // 屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    private fun setupKeyboardListener() {
        // The keyboard height drives the bottom bar and the editor margin: a positive IME bottom
        // inset means the keyboard is open.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout)) { _, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val keyboardHeight = imeInsets.bottom
            
            if (keyboardHeight > 0) {
                adjustLayoutForKeyboard(keyboardHeight)
            } else {
                resetLayoutForKeyboard()
            }
            insets
        }
    }
    
    /**
     * Acts only while the config card is hidden, since the bottom bar is the visible control then.
     * The editor's parent must be a LinearLayout, or the cast throws.
     */
    private fun adjustLayoutForKeyboard(keyboardHeight: Int) {
        // 只有在配置卡片隐藏时，键盘弹出才需要隐藏底部操作区域和调整底部间距
        if (!configCardVisible) {
            // 键盘弹出，隐藏底部操作区域
            bottomContainerView.visibility = View.GONE
            
            val layoutParams = editorWebView.layoutParams as android.widget.LinearLayout.LayoutParams
            // The margin is the inset in pixels plus 60, so an 800 px keyboard gives an 860 px
            // bottom margin.
            layoutParams.bottomMargin = keyboardHeight + 60
            editorWebView.layoutParams = layoutParams
            
            println("键盘弹出，隐藏底部操作区域，WebView底部边距设置为: ${keyboardHeight + 60}dp")
        } else {
            // 配置卡片显示时，键盘弹出不调整布局
            println("键盘弹出，配置卡片显示中，不调整WebView布局")
        }
    }
    
    /**
     * Undoes adjustLayoutForKeyboard: the bottom bar shows again and the editor's bottom margin
     * returns to 0, again only while the card is hidden.
     */
    private fun resetLayoutForKeyboard() {
        // 只有在配置卡片隐藏时，键盘隐藏才需要显示底部操作区域和恢复底部间距
        if (!configCardVisible) {
            // 键盘隐藏，显示底部操作区域
            bottomContainerView.visibility = View.VISIBLE
            
            val layoutParams = editorWebView.layoutParams as android.widget.LinearLayout.LayoutParams
            layoutParams.bottomMargin = 0
            editorWebView.layoutParams = layoutParams
            
            println("键盘隐藏，显示底部操作区域，WebView底部边距重置为: 0dp")
        } else {
            // 配置卡片显示时，键盘隐藏不调整布局
            println("键盘隐藏，配置卡片显示中，不调整WebView布局")
        }
    }
    
    private fun setupFloatingWindow() {
        // Only creates the floating window; toggleSmallWindow shows or hides it and the
        // translation callbacks feed it.
        floatingWindow = FloatingTranslationWindow(this)
    }
    
    // 音频管理器
    private var recordingManager: RecordingManager? = null
    /**
     * Built only on Android 10 and above; it stays null on older systems, so each use goes through
     * a ?. call.
     */
    private var screenAudioCaptureManager: ScreenAudioCaptureManager? = null
    /**
     * Receives audio from both the recorder and the screen-capture manager, and reports back
     * through this activity as its delegate.
     */
    private var translationManager: TranslationManager? = null
    /**
     * Created in setupFloatingWindow and released in onDestroy.
     */
    private var floatingWindow: FloatingTranslationWindow? = null
    
    /**
     * Grant from the screen-capture dialog. It is kept across a pause so the next resume can reuse
     * it, while stopScreenAudioCapture clears only the data.
     */
    private var mediaProjectionResultCode: Int? = null
    private var mediaProjectionResultData: Intent? = null

    private fun setupManagers() {
        // A main-looper handler for the timer ticks, so elapsedTimeSeconds and the time label
        // change only on the main thread.
        timerHandler = Handler(Looper.getMainLooper())
        
        // 初始化翻译管理器
        translationManager = TranslationManager(this).apply {
            delegate = this@LiveTranslationActivity
        }
        
        // 初始化RecordManager
        recordManager = RecordManager.getInstance(this)

        // 初始化录音管理器
        recordingManager = RecordingManager(this, recordManager).apply {
            // 设置音频数据回调
            setAudioDataCallback { audioData ->
                // 将音频数据发送到翻译服务
                translationManager?.sendAudioData(audioData)
            }
        }

        // Both audio sources feed the same sendAudioData; on systems below Android 10 the recorder
        // is the only source wired to the translation manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            screenAudioCaptureManager = ScreenAudioCaptureManager(this) { audioData ->
                translationManager?.sendAudioData(audioData)
            }
        } else {
            println("系统音频捕获仅支持 Android 10 及以上版本")
        }

        println("所有管理器初始化完成")
    }
    
    // ===== 语言处理 =====
    
    private fun initializeLanguages() {
        // Languages are applied twice: first from whatever lists the manager already has, so the
        // labels are never empty, then again after a successful refresh. Because
        // setDefaultLanguages prefers the cached choices, a refresh changes only a side with no
        // cached choice.
        println("=== 初始化语言 ===")
        
        // 不等待刷新完成，立即设置默认语言（使用缓存或内置默认语言）
        val cachedSourceLanguages = languageManager.sourceLanguages
        val cachedTargetLanguages = languageManager.targetLanguages
        
        println("初始语言数据 - 源语言: ${cachedSourceLanguages.size} 种, 目标语言: ${cachedTargetLanguages.size} 种")
        
        // 设置默认语言（先使用已有数据）
        setDefaultLanguages()
        
        // 在后台刷新语言数据，刷新完成后更新默认语言
        println("开始刷新语言数据（检查缓存有效性）...")
        languageManager.refreshLanguages { success, error ->
            println("语言刷新回调 - success: $success, error: $error")
            // A failed refresh leaves the languages picked from the earlier data in place.
            if (success) {
                // 刷新成功后，重新获取语言列表并更新默认语言
                val updatedSourceLanguages = languageManager.sourceLanguages
                val updatedTargetLanguages = languageManager.targetLanguages
                
                println("刷新后语言数据 - 源语言: ${updatedSourceLanguages.size} 种, 目标语言: ${updatedTargetLanguages.size} 种")
                
                setDefaultLanguages()
            } else {
                // 刷新失败不影响功能（使用已有数据）
                println("⚠️ 语言数据刷新失败: $error，使用已有数据")
            }
        }
    }
    
    /**
     * Takes each side from its cached choice when one loads, otherwise from the manager. The
     * source tries zh-CN, then zh, then the first listed, then a built-in Chinese entry; the
     * target tries en, then the first listed, then a built-in English entry. The labels and the
     * translation manager are then updated.
     */
    private fun setDefaultLanguages() {
        // 首先尝试从缓存恢复源语言和目标语言
        val cachedSourceLang = loadCachedSourceLanguage()
        val cachedTargetLang = loadCachedTargetLanguage()
        
        // 设置源语言：优先使用缓存，否则使用默认
        if (cachedSourceLang != null) {
            currentSourceLanguage = cachedSourceLang
            println("✅ 从缓存恢复源语言: ${cachedSourceLang.name}")
        } else {
            val defaultSourceLanguage = languageManager.findSourceLanguage("zh-CN")
                ?: languageManager.findSourceLanguage("zh")
                ?: languageManager.sourceLanguages.firstOrNull()
            currentSourceLanguage = defaultSourceLanguage ?: createDefaultSourceLanguage()
        }
        
        // 设置目标语言：优先使用缓存，否则使用默认
        if (cachedTargetLang != null) {
            currentTargetLanguage = cachedTargetLang
            println("✅ 从缓存恢复目标语言: ${cachedTargetLang.name}")
        } else {
            val defaultTargetLanguage = languageManager.findTargetLanguage("en")
                ?: languageManager.targetLanguages.firstOrNull()
            currentTargetLanguage = defaultTargetLanguage ?: createDefaultTargetLanguage()
        }
        
        updateLanguageLabels()
        updateTranslationManagerLanguages()
    }
    
    /**
     * Used when neither the cache nor the manager's list yields a source language.
     */
    private fun createDefaultSourceLanguage(): Language {
        return Language(
            code = "zh-CN",
            name = "Chinese",
            englishName = "Chinese (Simplified)",
            chineseName = "中文（普通话）",
            nativeName = "中文",
            flag = "🇨🇳"
        )
    }
    
    /**
     * Used when neither the cache nor the manager's list yields a target language.
     */
    private fun createDefaultTargetLanguage(): Language {
        return Language(
            code = "en",
            name = "English",
            englishName = "English",
            chineseName = "英语",
            nativeName = "English",
            flag = "🇺🇸"
        )
    }
    
    /**
     * 保存源语言到缓存
     */
    private fun saveCachedSourceLanguage(language: Language) {
        try {
            // Stores the whole Language as JSON; apply writes in the background, and a
            // serialization error is only logged.
            val languageJson = gson.toJson(language)
            languagePrefs.edit().putString("cached_source_language", languageJson).apply()
            println("✅ 已保存源语言到缓存: ${language.name}")
        } catch (e: Exception) {
            println("❌ 保存源语言到缓存失败: ${e.message}")
        }
    }
    
    /**
     * 保存目标语言到缓存
     */
    private fun saveCachedTargetLanguage(language: Language) {
        try {
            val languageJson = gson.toJson(language)
            languagePrefs.edit().putString("cached_target_language", languageJson).apply()
            println("✅ 已保存目标语言到缓存: ${language.name}")
        } catch (e: Exception) {
            println("❌ 保存目标语言到缓存失败: ${e.message}")
        }
    }
    
    /**
     * 从缓存加载源语言
     */
    private fun loadCachedSourceLanguage(): Language? {
        // Returns null when nothing is stored or the JSON no longer parses, so setDefaultLanguages
        // falls back to the manager's list.
        return try {
            val languageJson = languagePrefs.getString("cached_source_language", null)
            if (languageJson != null) {
                gson.fromJson(languageJson, Language::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            println("❌ 从缓存加载源语言失败: ${e.message}")
            null
        }
    }
    
    /**
     * 从缓存加载目标语言
     */
    private fun loadCachedTargetLanguage(): Language? {
        return try {
            val languageJson = languagePrefs.getString("cached_target_language", null)
            if (languageJson != null) {
                gson.fromJson(languageJson, Language::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            println("❌ 从缓存加载目标语言失败: ${e.message}")
            null
        }
    }
    
    /**
     * Fills a missing side with its built-in default before building labels; an empty name shows
     * 中文 or 英语 instead.
     */
    private fun updateLanguageLabels() {
        // 确保语言对象不为 null
        if (currentSourceLanguage == null) {
            currentSourceLanguage = createDefaultSourceLanguage()
        }
        if (currentTargetLanguage == null) {
            currentTargetLanguage = createDefaultTargetLanguage()
        }
        
        // 名称为空时使用默认文本
        val sourceLabel = currentSourceLanguage?.name?.takeIf { it.isNotEmpty() } ?: "中文"
        val targetLabel = currentTargetLanguage?.name?.takeIf { it.isNotEmpty() } ?: "英语"
        
        println("更新语言标签 - 源语言: $sourceLabel, 目标语言: $targetLabel")
        
        // 更新配置页的语言标签
        updateConfigTabLanguageLabels(sourceLabel, targetLabel)
    }
    
    private fun updateTranslationManagerLanguages() {
        // Only the codes go to the translation manager; with both languages null, the pair is
        // zh-CN to en.
        val srcLanguage = currentSourceLanguage?.code ?: "zh-CN"
        val destLanguage = currentTargetLanguage?.code ?: "en"
        translationManager?.setLanguageParameters(srcLanguage, destLanguage)
    }
    
    /**
     * Swaps the pair and caches both sides, so a later setDefaultLanguages restores the swapped
     * order.
     */
    fun swapLanguages() {
        val temp = currentSourceLanguage
        currentSourceLanguage = currentTargetLanguage
        currentTargetLanguage = temp
        
        // 更新缓存
        currentSourceLanguage?.let { saveCachedSourceLanguage(it) }
        currentTargetLanguage?.let { saveCachedTargetLanguage(it) }
        
        updateLanguageLabels()
        updateTranslationManagerLanguages()
    }
    
    /**
     * Opens the picker for one side. With an empty list it refreshes first, and shows the dialog
     * only if the refreshed list for that side has entries; otherwise a toast reports the empty
     * list or the error.
     */
    fun showLanguageSelection(isSource: Boolean) {
        println("=== 显示语言选择 ===")
        println("isSource: $isSource")
        
        val sourceLanguages = languageManager.sourceLanguages
        val targetLanguages = languageManager.targetLanguages
        
        println("源语言数量: ${sourceLanguages.size}")
        println("目标语言数量: ${targetLanguages.size}")
        
        val availableLanguages = if (isSource) sourceLanguages else targetLanguages
        
        println("可用语言数量: ${availableLanguages.size}")
        
        // 如果语言列表为空，先刷新语言数据再显示对话框
        if (availableLanguages.isEmpty()) {
            println("⚠️ 语言列表为空，开始刷新语言数据...")
            Toast.makeText(this, "正在加载语言列表...", Toast.LENGTH_SHORT).show()
            
            languageManager.refreshLanguages { success, error ->
                println("语言数据刷新完成 - success: $success, error: $error")
                if (success) {
                    // 重新获取语言列表
                    val updatedSourceLanguages = languageManager.sourceLanguages
                    val updatedTargetLanguages = languageManager.targetLanguages
                    val updatedLanguages = if (isSource) updatedSourceLanguages else updatedTargetLanguages
                    
                    println("刷新后 - 源语言数量: ${updatedSourceLanguages.size}, 目标语言数量: ${updatedTargetLanguages.size}")
                    println("刷新后可用语言数量: ${updatedLanguages.size}")
                    
                    if (updatedLanguages.isNotEmpty()) {
                        showLanguageSelectionDialog(isSource, updatedLanguages)
                    } else {
                        println("❌ 刷新后语言列表仍为空")
                        Toast.makeText(this, "暂无可用语言，请检查网络连接", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    println("❌ 语言数据刷新失败: $error")
                    Toast.makeText(this, "加载语言列表失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
            // Returns here so the dialog is never shown with the empty list; the refresh callback
            // shows it instead.
            return
        }
        
        // 如果语言列表不为空，直接显示对话框
        println("✅ 语言列表不为空，直接显示对话框")
        showLanguageSelectionDialog(isSource, availableLanguages)
    }
    
    private fun showLanguageSelectionDialog(isSource: Boolean, availableLanguages: List<Language>) {
        println("显示语言选择对话框 - isSource: $isSource, 语言数量: ${availableLanguages.size}")
        
        // Both current languages go to the dialog, defaulted when null, so it can show the whole
        // pair.
        val currentSourceLang = currentSourceLanguage ?: createDefaultSourceLanguage()
        val currentTargetLang = currentTargetLanguage ?: createDefaultTargetLanguage()
        
        if (availableLanguages.isEmpty()) {
            println("⚠️ 语言列表为空，无法显示对话框")
            Toast.makeText(this, "语言列表为空，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        
        val dialog = LanguageSelectionDialog.newInstance(
            isSource = isSource,
            currentSourceLanguage = currentSourceLang,
            currentTargetLanguage = currentTargetLang,
            availableLanguages = availableLanguages
        )
        
        dialog.setOnLanguageSelectedListener(object : LanguageSelectionDialog.OnLanguageSelectedListener {
            override fun onLanguageSelected(language: Language, isSource: Boolean) {
                // Only the chosen side changes and is cached; the labels and the translation
                // manager's codes are updated right away.
                if (isSource) {
                    currentSourceLanguage = language
                    // 保存源语言到缓存
                    saveCachedSourceLanguage(language)
                } else {
                    currentTargetLanguage = language
                    // 保存目标语言到缓存
                    saveCachedTargetLanguage(language)
                }
                updateLanguageLabels()
                updateTranslationManagerLanguages()
                Toast.makeText(this@LiveTranslationActivity, "语言已切换为 ${currentSourceLanguage?.name} → ${currentTargetLanguage?.name}", Toast.LENGTH_SHORT).show()
            }
        })
        
        dialog.show(supportFragmentManager, "LanguageSelectionDialog")
    }
    
    /**
     * Searches the activity's fragments for the first ConfigTabFragment and updates it; if none is
     * attached yet, nothing is updated here, and any error is only logged.
     */
    private fun updateConfigTabLanguageLabels(sourceText: String, targetText: String) {
        // 更新配置页的语言标签：找到第一个ConfigTabFragment并更新
        try {
            val viewPager = findViewById<ViewPager2>(R.id.carouselViewPager)
            if (viewPager != null) {
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment is ConfigTabFragment) {
                        fragment.updateLanguageLabels(sourceText, targetText)
                        break
                    }
                }
            }
        } catch (e: Exception) {
            println("更新语言标签失败: ${e.message}")
        }
    }

    /**
     * Runs onGranted once a screen-capture grant is available. Below Android 10, or with a kept
     * RESULT_OK grant, it runs at once; otherwise the system capture dialog opens and
     * onActivityResult decides whether onGranted runs.
     */
    private fun ensureScreenAudioCapturePermission(onGranted: () -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onGranted()
            return
        }

        // A grant already kept from an earlier request is reused while its capture service runs (a
        // pause keeps it), so the capture dialog is shown again only after the service stopped or
        // when the result was not RESULT_OK.
        if (mediaProjectionResultData != null && mediaProjectionResultCode == Activity.RESULT_OK) {
            onGranted()
            return
        }

        // onActivityResult waits 300 ms after starting the foreground service and this adds
        // another 300 ms, so onGranted runs about 600 ms after the grant, with the service already
        // started.
        pendingMediaProjectionContinuation = {
            Handler(Looper.getMainLooper()).postDelayed({ onGranted() }, 300)
        }

        val projectionManager = getSystemService(MediaProjectionManager::class.java)
        if (projectionManager == null) {
            Toast.makeText(this, "无法获取系统音频捕获服务", Toast.LENGTH_SHORT).show()
            // Cleared because no dialog result will come to run it.
            pendingMediaProjectionContinuation = null
            return
        }

        try {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE)
        } catch (e: Exception) {
            Toast.makeText(this, "请求系统音频捕获权限失败: ${e.message}", Toast.LENGTH_SHORT).show()
            pendingMediaProjectionContinuation = null
        }
    }

    /**
     * Starts the foreground service first and stops it again when no valid grant is stored. If
     * capture is already running it returns after that start; otherwise capture begins 200 ms
     * later on the main thread with the stored grant.
     */
    internal fun startScreenAudioCaptureIfPossible() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            println("当前系统版本不支持系统音频捕获")
            return
        }

        ScreenCaptureForegroundService.start(this)

        val resultCode = mediaProjectionResultCode
        val resultData = mediaProjectionResultData
        if (resultCode == null || resultCode != Activity.RESULT_OK || resultData == null) {
            println("系统音频捕获尚未授权或授权数据无效")
            ScreenCaptureForegroundService.stop(this)
            return
        }

        if (screenAudioCaptureManager?.isCapturing() == true) {
            return
        }

        Handler(Looper.getMainLooper()).postDelayed({
            screenAudioCaptureManager?.start(resultCode, resultData)
        }, 200)
    }

    private fun stopScreenAudioCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }
        // Below Android 10 neither the capture manager nor the service is used, so this method
        // does nothing there.
        screenAudioCaptureManager?.stop()
        ScreenCaptureForegroundService.stop(this)
        // The system ends the projection with the service, and a grant gives only one: the next
        // start asks for a new grant.
        mediaProjectionResultData = null
    }
    
    // ===== 操作方法 =====
    
    private fun updateBackButtonForRecording(isRecording: Boolean) {
        // Switches the header between the back button and the LIVE badge plus timer. Margins are
        // given in dp and converted, so 8 dp at density 3 gives 24 px; while recording, the badge
        // sits flush left because the back button is gone.
        if (isRecording) {
            // 录制中：隐藏返回按钮，显示LIVE
            backButtonContainer.visibility = View.GONE
            liveBadge.visibility = View.VISIBLE
            (liveBadge.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply {
                marginStart = 0 // 左边距为0，贴近左侧
                liveBadge.layoutParams = this
            }
            startLiveBadgeAnimation()
            recordingTimeLabel.visibility = View.VISIBLE
            // 设置LIVE标签和时长的间距为8dp
            (recordingTimeLabel.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply {
                marginStart = (8 * resources.displayMetrics.density).toInt()
                recordingTimeLabel.layoutParams = this
            }
        } else {
            // 未录制：显示返回按钮，隐藏LIVE
            backButtonContainer.visibility = View.VISIBLE
            stopLiveBadgeAnimation()
            liveBadge.visibility = View.GONE
            // 恢复LIVE标签的边距为8dp
            (liveBadge.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply {
                marginStart = (8 * resources.displayMetrics.density).toInt()
                liveBadge.layoutParams = this
            }
            recordingTimeLabel.visibility = View.GONE
            // 恢复录音时长标签的边距为8dp
            (recordingTimeLabel.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply {
                marginStart = (8 * resources.displayMetrics.density).toInt()
                recordingTimeLabel.layoutParams = this
            }
        }
    }

    private fun startLiveBadgeAnimation() {
        // Any running animator is cancelled first, so repeated calls do not stack pulses. The
        // colour moves 1000 ms each way and reverses without end, so one full cycle takes 2 s.
        stopLiveBadgeAnimation()

        val normalColor = Color.parseColor("#FF4444")
        val highlightColor = Color.parseColor("#FFAAAA")
        val cornerRadius = 4f * resources.displayMetrics.density

        // Reuses the badge's GradientDrawable when it has one, so its shape stays; otherwise a
        // rectangle with 4 dp corners is made.
        val backgroundDrawable = (liveBadge.background as? GradientDrawable)
            ?: GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setCornerRadius(cornerRadius)
            }

        backgroundDrawable.setColor(normalColor)
        liveBadge.background = backgroundDrawable

        val animator = ValueAnimator.ofArgb(normalColor, highlightColor).apply {
            duration = 1000L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { valueAnimator ->
                val color = valueAnimator.animatedValue as Int
                (liveBadge.background as? GradientDrawable)?.setColor(color)
            }
        }
        animator.start()
        liveBadgeAnimator = animator
    }

    private fun stopLiveBadgeAnimation() {
        liveBadgeAnimator?.cancel()
        liveBadgeAnimator = null
    }
    
    private fun showSettings() {
        // Settings here means the config card: the gear only slides it back, which also hides the
        // bottom bar.
        showConfigCard()
    }
    
    private fun toggleSmallWindow() {
        // Without overlay permission, the settings screen opens instead, and the window is not
        // shown automatically when the user returns.
        if (checkOverlayPermission()) {
            floatingWindow?.let { window ->
                if (window.isVisible()) {
                    window.hide()
                } else {
                    window.show()
                }
            }
        } else {
            requestOverlayPermission()
        }
    }
    
    private fun addBookmark() {
        // TODO: 实现添加书签功能
    }
    
    /**
     * Three cases: before any start it begins a first session, while live it pauses, and while
     * paused it resumes.
     */
    private fun togglePlayPause() {
        if (isFirstStart) {
            startFirstSession()
        } else if (isSessionActive) {
            pauseSession()
        } else {
            resumeSession()
        }
    }
    
    // ===== 会话管理 =====
    
    private fun startFirstSession() {
        println("=== 首次开始会话 ===")

        // On Android 10 and above, RECORD_AUDIO is needed first; when it is missing, the request
        // goes out and onRequestPermissionsResult calls this method again on a grant. With it
        // granted, the capture grant is ensured before billing starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 系统音频捕获需要录音权限，授权后由 onRequestPermissionsResult 重新开始
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST_CODE)
                return
            }
            ensureScreenAudioCapturePermission {
                startFirstSessionInternal()
            }
        } else {
            // Below Android 10 the capture grant is skipped and billing starts directly.
            startFirstSessionInternal()
        }
    }

    /**
     * The translation connection opens only after a session id comes back, and
     * isWaitingForTranslationConnection is set just before so onTranslationManagerDidConnect acts
     * on it. Code 4001 from BillingStartException opens the purchase dialog, UnauthorizedException
     * opens login, and any other error shows a toast.
     */
    private fun startFirstSessionInternal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Toast.makeText(this, "当前系统版本不支持系统音频捕获，将无法获取内部音频", Toast.LENGTH_SHORT).show()
        }

        // 调用计费开始API
        callStartBillingAPI { result ->
            result.onSuccess { response ->
                val newSessionId = response.result?.session_id
                // A success without a session id is treated as a failure, and nothing else starts.
                if (newSessionId == null) {
                    println("❌ 开始计费失败：会话ID为空")
                    Toast.makeText(this, "开始会话失败", Toast.LENGTH_SHORT).show()
                    return@onSuccess
                }
                
                // 设置会话ID
                sessionId = newSessionId
                
                // 标记等待翻译服务器连接成功
                isWaitingForTranslationConnection = true
                println("📥 计费开始成功: session_id=$newSessionId")
                
                // 连接到翻译服务（计时器、音频捕获和计费心跳在连接成功回调后再启动）
                translationManager?.connectToTranslationService(newSessionId)
            }.onFailure { error ->
                println("❌ 开始计费失败: ${error.message}")
                
                // 检查是否是余额不足错误
                if (error is BillingStartException && error.code == 4001) {
                    // 余额不足，显示提示框
                    handleInsufficientBalanceForStart(error.response)
                } else if (error is UnauthorizedException) {
                    // 未授权，需要登录
                    println("⚠️ 未授权，需要登录")
                    showLoginActivity()
                } else {
                    Toast.makeText(this, "开始会话失败: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 显示登录页面
     */
    private fun showLoginActivity() {
        // Opens login on top of this screen; the start is not retried after login.
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }
    
    private fun pauseSession() {
        // With a session id, billing is ended first, and the local pause runs in the callback
        // whether or not that call succeeded. The timer is not stopped and isFirstStart stays
        // false, so elapsed time keeps counting and the next play resumes under the same record.
        println("=== 暂停会话 ===")
        
        // 调用计费结束API
        sessionId?.let { currentSessionId ->
            callEndBillingAPI(currentSessionId) { result ->
                result.onSuccess { response ->
                    println("📥 计费结束成功（暂停）: session_id=$currentSessionId")
                }.onFailure { error ->
                    println("❌ 计费结束失败（暂停）: ${error.message}")
                }
                
                // 停止系统音频捕获；前台服务留着，它一停系统就结束 MediaProjection，而一次授权只给一个
                screenAudioCaptureManager?.stop()
                
                // 暂停录音
                recordingManager?.pauseRecording()
                
                // 暂停翻译服务
                translationManager?.pauseTranslationService()
                
                // 停止计费心跳
                stopBillingManager()
                
                // 更新状态
                isSessionActive = false
                
                // UI更新
                updateUIForSessionState(false)
                
                // 显示配置卡片
                showConfigCard()
                
                // UI更新：按钮显示"开始直播翻译"
                startLiveTranslationButton.text = "开始直播翻译"
                // The start button returns to its idle look; see the start button's listener for
                // what pressing it does next.
                startLiveTranslationButton.setBackgroundResource(R.drawable.button_rounded_background)
                
                println("会话已暂停")
            }
        } ?: run {
            // 如果没有会话ID，直接执行本地暂停逻辑
            screenAudioCaptureManager?.stop()
            // Without a session id only local state stops; the config card and start button are
            // left as they are.
            recordingManager?.pauseRecording()
            translationManager?.pauseTranslationService()
            stopBillingManager()
            isSessionActive = false
            updateUIForSessionState(false)
            println("会话已暂停（无会话ID）")
        }
    }
    
    private fun resumeSession() {
        // Like a first start but with the record kept: each resume asks billing for a new session
        // id and reconnects, and onTranslationManagerDidConnect takes the resume path because
        // isFirstStart is false.
        println("=== 再次开始会话 ===")
        println("继续会话，保持记录ID: $currentRecordId")

        // 调用计费开始API
        val proceedWithBilling = {
            callStartBillingAPI { result ->
                result.onSuccess { response ->
                    val newSessionId = response.result?.session_id
                    if (newSessionId == null) {
                        println("❌ 开始计费失败：会话ID为空")
                        Toast.makeText(this, "继续会话失败", Toast.LENGTH_SHORT).show()
                        return@onSuccess
                    }
                    
                    // 设置会话ID
                    sessionId = newSessionId
                    
                    // 标记等待翻译服务器连接成功
                    isWaitingForTranslationConnection = true
                    println("📥 计费开始成功: session_id=$newSessionId")
                    
                    // 连接到翻译服务（音频捕获和计费心跳在连接成功回调后再启动）
                    translationManager?.connectToTranslationService(newSessionId)
                }.onFailure { error ->
                    println("❌ 开始计费失败: ${error.message}")
                    
                    // 检查是否是余额不足错误
                    if (error is BillingStartException && error.code == 4001) {
                        // 余额不足，显示提示框
                        handleInsufficientBalanceForStart(error.response)
                    } else if (error is UnauthorizedException) {
                        // 未授权，需要登录
                        println("⚠️ 未授权，需要登录")
                        showLoginActivity()
                    } else {
                        Toast.makeText(this, "继续会话失败: ${error.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // The capture grant is checked before billing, so a refused capture dialog drops the
        // pending work and opens no billing session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ensureScreenAudioCapturePermission {
                proceedWithBilling()
            }
        } else {
            proceedWithBilling()
        }
    }

    /**
     * 处理开始会话时的余额不足错误（错误码4001）
     */
    private fun handleInsufficientBalanceForStart(response: BillingStartResponse) {
        // Shown for code 4001 at start; nothing has started yet, so no local state needs stopping.
        println("⚠️ 开始会话时余额不足，code: ${response.code}, message: ${response.message}")
        
        val alertMessage = response.message ?: "剩余时长不足，开始会话失败"
        
        val dialog = MessageDialog.newInstance(
            title = "余额不足",
            message = alertMessage,
            confirmText = "确认",
            cancelText = "取消",
            showCancel = true,
            onConfirm = {
                // 点击确认按钮，跳转到VIP购买页面
                startActivity(Intent(this, VipPurchaseActivity::class.java))
            },
            onCancel = {
                // 点击取消按钮，也跳转到VIP购买页面
                startActivity(Intent(this, VipPurchaseActivity::class.java))
            }
        )
        // Both buttons open the purchase screen, and the dialog cannot be dismissed by back or an
        // outside touch, so the user leaves it through one of them.
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "InsufficientBalanceDialog")
    }
    
    /**
     * 处理心跳请求中的余额不足错误（错误码4002）
     */
    private fun handleInsufficientBalance(response: BillingHeartbeatResponse) {
        // Handles code 4002 from a heartbeat. While the session or timer is running, it stops the
        // recorder, capture, the connection and the heartbeat, then shows the same purchase dialog
        // as a failed start.
        println("⚠️ 余额不足，code: ${response.code}, message: ${response.message}")
        
        // 只有在会话已开始后才需要停止录音和断开连接
        if (isSessionActive || isTimerRunning) {
            // 停止录音
            recordingManager?.stopRecording()
            // This also stops the foreground service and clears the grant, so a later resume shows
            // the capture dialog again.
            stopScreenAudioCapture()
            
            // 断开翻译服务连接
            translationManager?.disconnectFromTranslationService()
            
            // 停止计费心跳
            stopBillingManager()
            
            // 更新状态
            isSessionActive = false
            // Clearing the flag stops the timer from rescheduling after its next tick; a later
            // resume then restarts it through startTimer.
            isTimerRunning = false
            
            // UI更新
            updateUIForSessionState(false)
        }
        
        // 优先使用result.message，其次使用message，最后使用默认提示文本
        val messageText = response.result?.message ?: response.message ?: "余额不足，会话已暂停"
        
        val dialog = MessageDialog.newInstance(
            title = "余额不足",
            message = messageText,
            confirmText = "确认",
            cancelText = "取消",
            showCancel = true,
            onConfirm = {
                // 点击确认按钮，跳转到VIP购买页面
                startActivity(Intent(this, VipPurchaseActivity::class.java))
            },
            onCancel = {
                // 点击取消按钮，也跳转到VIP购买页面
                startActivity(Intent(this, VipPurchaseActivity::class.java))
            }
        )
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "InsufficientBalanceDialog")
    }
    
    private fun endSession() {
        println("=== 结束会话 ===")
        
        // Nothing running means nothing to bill or save, so the activity just closes; a paused
        // session whose timer still runs goes through the confirmation.
        if (!isSessionActive && !isTimerRunning) {
            // 如果没有在录音，可以直接结束
            finish()
            return
        }
        
        showStopConfirmation()
    }
    
    private fun confirmEndSession() {
        // With a session id, billing is ended first, and the teardown runs in its callback either
        // way. The final duration and COMPLETED status are written on a coroutine scope not tied
        // to this activity, so the write can finish after finish().
        println("=== 确认结束会话 ===")
        
        // 调用计费结束API
        sessionId?.let { currentSessionId ->
            callEndBillingAPI(currentSessionId) { result ->
                result.onSuccess { response ->
                    println("📥 计费结束成功: session_id=$currentSessionId")
                }.onFailure { error ->
                    println("❌ 计费结束失败: ${error.message}")
                }
                
                currentRecordId?.let { recordId ->
                    // 在重置状态前记下最终时长
                    val duration = elapsedTimeSeconds
                    CoroutineScope(Dispatchers.IO).launch {
                        recordManager?.updateRecordDuration(recordId, duration)
                        recordManager?.updateRecordStatus(recordId, RecordStatus.COMPLETED)
                    }
                }

                // 停止系统音频捕获
                stopScreenAudioCapture()
                
                // 停止计费心跳
                stopBillingManager()
                
                // 停止计时器
                stopTimer()
                
                // 断开翻译服务连接
                translationManager?.disconnectFromTranslationService()
                
                // 重置状态
                resetSessionState()
                
                // 更新UI状态
                updateUIForSessionState(false)
                
                // 显示配置卡片
                showConfigCard()
                
                // UI更新：按钮显示"开始直播翻译"
                startLiveTranslationButton.text = "开始直播翻译"
                startLiveTranslationButton.setBackgroundResource(R.drawable.button_rounded_background)
                
                println("会话已结束")
                
                // 关闭Activity
                finish()
            }
        } ?: run {
            // 如果没有会话ID，直接执行本地结束逻辑
            stopTimer()
            // Local teardown when there is no session id; the record is still completed before the
            // activity closes.
            stopScreenAudioCapture()
            stopBillingManager()
            translationManager?.disconnectFromTranslationService()
            currentRecordId?.let { recordId ->
                // 在重置状态前记下最终时长
                val duration = elapsedTimeSeconds
                CoroutineScope(Dispatchers.IO).launch {
                    recordManager?.updateRecordDuration(recordId, duration)
                    recordManager?.updateRecordStatus(recordId, RecordStatus.COMPLETED)
                }
            }
            resetSessionState()
            updateUIForSessionState(false)
            println("会话已结束（无会话ID）")
            finish()
        }
    }
    
    private fun showStopConfirmation() {
        // Ending needs confirmation; Cancel leaves the session untouched.
        AlertDialog.Builder(this)
            .setTitle("结束会话")
            .setMessage("确定要结束当前会话吗？")
            .setPositiveButton("确定") { _, _ ->
                confirmEndSession()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    // ===== 计时器 =====
    
    internal fun startTimer() {
        // Returns early when already running. The first tick is posted at once, so the count rises
        // by one as soon as the timer starts and then once per second. Each tick checks
        // isTimerRunning after counting, so clearing the flag alone lets one queued tick run and
        // then stop rescheduling.
        if (isTimerRunning) return

        isTimerRunning = true
        timerRunnable = object : Runnable {
            override fun run() {
                elapsedTimeSeconds++
                updateTimerDisplay()
                if (isTimerRunning) {
                    timerHandler?.postDelayed(this, 1000)
                }
            }
        }
        timerHandler?.post(timerRunnable!!)
        println("计时器已开始")
    }
    
    /**
     * Clears the flag and removes the queued tick, so no further second is counted; the runnable
     * object stays until the next startTimer replaces it.
     */
    private fun stopTimer() {
        isTimerRunning = false
        timerRunnable?.let {
            timerHandler?.removeCallbacks(it)
        }
        println("计时器已停止")
    }
    
    private fun updateTimerDisplay() {
        // Minutes are not wrapped into hours: 125 seconds gives 02:05 and 3725 seconds gives
        // 62:05.
        val minutes = elapsedTimeSeconds / 60
        val seconds = elapsedTimeSeconds % 60
        val timeString = String.format("%02d:%02d", minutes, seconds)
        recordingTimeLabel.text = timeString
        
        // 实时更新记录时长到RecordManager
        currentRecordId?.let { recordId ->
            // The value is read on the main thread, so a write still pending when the session is
            // reset cannot store 0 over the final duration.
            val duration = elapsedTimeSeconds
            // Each tick writes the duration on its own IO coroutine, so the record follows the
            // shown time even if the activity goes away without ending the session.
            CoroutineScope(Dispatchers.IO).launch {
                recordManager?.updateRecordDuration(recordId, duration)
            }
        }
    }
    
    // ===== 计费管理 =====
    
    internal fun startBillingManager() {
        // 如果已经启动，不重复启动
        if (billingExecutor != null) return
        
        // 创建定时任务执行器（30秒间隔）
        billingExecutor = Executors.newSingleThreadScheduledExecutor()
        
        // 创建定时任务
        billingRunnable = Runnable {
            // Runs on the executor's own thread, first after 30 seconds and then every 30 seconds
            // (at 30, 60, 90 s). It reads sessionId on each run and does nothing while it is null;
            // among failures, only BillingException with code 4002 acts, and others are only
            // logged.
            sessionId?.let { currentSessionId ->
                callBillingHeartbeat(currentSessionId) { result ->
                    result.onSuccess { response ->
                        // 心跳请求成功，无需特殊处理
                        println("计费心跳请求成功")
                    }.onFailure { error ->
                        println("计费心跳请求失败: ${error.message}")
                        
                        // 检查是否是余额不足错误
                        if (error is BillingException && error.code == 4002) {
                            handleInsufficientBalance(error.response)
                        }
                    }
                }
            }
        }
        
        // 30秒后首次执行，之后每30秒执行一次
        billingExecutor?.scheduleAtFixedRate(billingRunnable, 30, 30, TimeUnit.SECONDS)
        println("计费管理器已开始")
    }
    
    /**
     * Reads the token and calls the API on the IO dispatcher, then posts the result to the main
     * thread so the callback can touch views and session state.
     */
    private fun callBillingHeartbeat(sessionId: String, callback: (Result<BillingHeartbeatResponse>) -> Unit) {
        println("📤 计费心跳请求: session_id=$sessionId")
        
        CoroutineScope(Dispatchers.IO).launch {
            // 从UserManager获取用户token并传递给API方法
            val token = userManager.getToken()
            val result = apiService.billingHeartbeat(sessionId, token)
            Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }
    
    private fun stopBillingManager() {
        // shutdown stops further heartbeats, but a request already launched still delivers its
        // callback. Nulling the executor lets startBillingManager create a new one.
        billingExecutor?.shutdown()
        billingExecutor = null
        billingRunnable = null
        println("计费管理器已停止")
    }
    
    internal fun updateUIForSessionState(isActive: Boolean) {
        // Active shows the pause icon, the LIVE badge and the time label; inactive shows the play
        // icon and the back button, and leaves the time text as it is.
        if (isActive) {
            // 在直播翻译状态：显示暂停按钮、录音时长、LIVE标识
            playPauseButton.setImageResource(R.drawable.pause_fill)
            recordingTimeLabel.visibility = View.VISIBLE
            
            // 更新返回按钮容器的UI
            updateBackButtonForRecording(true)
        } else {
            // 暂停/结束状态：显示播放按钮
            playPauseButton.setImageResource(R.drawable.play_fill)
            
            // 更新返回按钮容器的UI
            updateBackButtonForRecording(false)
        }
    }
    
    private fun resetSessionState() {
        // Returns the screen to a fresh start, so the next start creates a new record and counts
        // from zero. It only clears isTimerRunning and does not remove a queued tick, which is why
        // confirmEndSession calls stopTimer first.
        sessionId = null
        currentRecordId = null
        isFirstStart = true
        isSessionActive = false
        elapsedTimeSeconds = 0
        isTimerRunning = false
        recordingTimeLabel.text = "00:00"
        recordingTimeLabel.visibility = View.GONE
    }

    // ===== 调试相关 =====
    
    @Suppress("unused")
    private fun checkRecordingStatus() {
        println("=== 检查音频捕获状态 ===")
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isCapturing = screenAudioCaptureManager?.isCapturing() == true
            println("系统音频捕获进行中: $isCapturing")
        } else {
            println("当前系统版本不支持系统音频捕获（Android 10 以下）")
        }
    }
    
    // ===== API调用 =====
    
    /**
     * 调用计费开始API
     */
    private fun callStartBillingAPI(callback: (Result<BillingStartResponse>) -> Unit) {
        println("📤 会话开始请求（直播翻译）")
        
        // The request carries the device id and service_type 2; the token is read on the IO
        // dispatcher, and the result is posted back to the main thread.
        val deviceId = DeviceInfoUtils.getDeviceId(this)
        val request = BillingStartRequest(device_id = deviceId, service_type = 2)
        
        CoroutineScope(Dispatchers.IO).launch {
            // 从UserManager获取用户token并传递给API方法
            val token = userManager.getToken()
            val result = apiService.startBilling(request, token)
            Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }
    
    /**
     * 调用计费结束API
     */
    private fun callEndBillingAPI(sessionId: String, callback: (Result<BillingEndResponse>) -> Unit) {
        // Same threading as callStartBillingAPI: the callback runs on the main thread.
        println("📤 计费结束请求: session_id=$sessionId")
        
        CoroutineScope(Dispatchers.IO).launch {
            // 从UserManager获取用户token并传递给API方法
            val token = userManager.getToken()
            val result = apiService.endBilling(sessionId, token)
            Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }
    
    // ===== 权限检查 =====
    
    private fun checkOverlayPermission(): Boolean {
        // Read afresh on each call, so a grant made in settings counts at once.
        return Settings.canDrawOverlays(this)
    }
    
    private fun requestOverlayPermission() {
        // The package: URI opens the settings page for this app directly.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE)
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            AUDIO_PERMISSION_REQUEST_CODE -> {
                // Only one permission is requested under this code, so the first result decides; a
                // grant reruns startFirstSession from the top, which now passes the check.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已授予，可以开始录音
                    startFirstSession()
                } else {
                    Toast.makeText(this, "录音权限被拒绝，无法开始录音", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The overlay result only reports the state; the user taps the small-window button
            // again to show the window.
            OVERLAY_PERMISSION_REQUEST_CODE -> {
                if (checkOverlayPermission()) {
                    Toast.makeText(this, "悬浮窗权限已授予", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "悬浮窗权限被拒绝", Toast.LENGTH_SHORT).show()
                }
            }

            SCREEN_CAPTURE_REQUEST_CODE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Needs both RESULT_OK and data. The grant is kept for reuse, and the
                    // foreground service is started 300 ms before the pending work runs.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        mediaProjectionResultCode = resultCode
                        mediaProjectionResultData = data
                        println("系统音频捕获权限已授权")
                        ScreenCaptureForegroundService.start(this)
                        Handler(Looper.getMainLooper()).postDelayed({
                            pendingMediaProjectionContinuation?.invoke()
                            pendingMediaProjectionContinuation = null
                        }, 300)
                    } else {
                        // A refusal drops the pending start, so no billing session is opened.
                        Toast.makeText(this, "系统音频捕获权限被拒绝", Toast.LENGTH_SHORT).show()
                        pendingMediaProjectionContinuation = null
                    }
                }
            }
        }
        // A pending capture continuation survives only a capture result; any other request code
        // clears it.
        if (requestCode != SCREEN_CAPTURE_REQUEST_CODE) {
            pendingMediaProjectionContinuation = null
        }
    }
    
    // ===== 清理 =====
    
    override fun onDestroy() {
        // Releases capture, animator, timer, heartbeat, recorder, translation connection and the
        // floating window, without calling the end-billing API.
        super.onDestroy()
        
        // 停止系统音频捕获
        stopScreenAudioCapture()

        // 停止动画
        stopLiveBadgeAnimation()
        
        // 停止计时器
        stopTimer()
        
        // 停止计费管理器
        stopBillingManager()
        
        // 停止录音
        recordingManager?.stopRecording()
        
        // 断开翻译服务连接
        translationManager?.disconnectFromTranslationService()
        
        // 关闭悬浮窗（系统窗口不随界面关闭）
        floatingWindow?.destroy()
        
        // 清除屏幕常亮标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    // ===== TranslationManagerDelegate 实现 =====
    
    /**
     * 是否正在等待翻译服务器连接成功
     */
    private var isWaitingForTranslationConnection: Boolean = false

    /**
     * True means the next result starts a new block. A non-final result sets it false, so the
     * following results overwrite that block until a final one arrives: "He" (partial) inserts,
     * "Hello" (partial) updates, "Hello world" (final) updates, and the next result inserts a new
     * block.
     */
    private var lastWasFinal: Boolean = true
    
    /**
     * Acts only on a connection this activity was waiting for and that has a session id; other
     * connect events are ignored here. A first start marks the session active, creates the record
     * and then calls onTranslationManagerDidConnectUi on the main thread, and a later start takes
     * the resume path.
     */
    override fun onTranslationManagerDidConnect() {
        println("翻译管理器：连接成功")
        
        // 如果正在等待翻译服务器连接成功，且已获取 session_id
        if (isWaitingForTranslationConnection && sessionId != null) {
            // Cleared first, so a second connect callback for the same session does nothing.
            isWaitingForTranslationConnection = false
            
            // 判断是第一次启动还是继续启动
            if (isFirstStart) {
                // 第一次启动：标记为已启动，创建新记录，然后启动计时器、音频捕获和计费心跳
                isSessionActive = true
                isFirstStart = false
                
                // 创建新记录
                currentRecordId = UUID.randomUUID().toString()
                // A random UUID is assigned first, so currentRecordId is set at once; the id
                // returned by createRecordInfo replaces it when that id is non-empty.
                println("创建新记录ID: $currentRecordId")
                // The record gets the same generated title that editor saves fall back to, so both
                // names match.
                val defaultTitle = generatedDefaultTitle ?: generateDefaultTitle()
                CoroutineScope(Dispatchers.IO).launch {
                    val recordInfo = recordManager?.createRecordInfo(defaultTitle, NoteType.TRANSLATION)
                    recordInfo?.let { info ->
                        if (info.recordId.isNotEmpty()) {
                            // Written on the IO coroutine before the main-thread hand-off, so
                            // onTranslationManagerDidConnectUi sees the final id.
                            currentRecordId = info.recordId
                        }
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        onTranslationManagerDidConnectUi()
                    }
                }
            } else {
                // 继续启动：音频捕获和计费心跳，计时器停过时才重启
                onTranslationConnectedForResume()
            }
        }
    }
    
    /**
     * 继续启动：启动音频捕获和计费心跳；计时器在暂停时仍在走，只有余额用完停过时才重新启动
     */
    private fun onTranslationConnectedForResume() {
        // A resume does not touch the record. It restarts capture and the heartbeat under the new
        // session id, the timer if a 4002 stopped it, and puts back the live controls that pause
        // replaced.
        sessionId?.let { currentSessionId ->
            isSessionActive = true
            // 新连接的结果另起一段，不覆盖暂停前的段落
            lastWasFinal = true
            // startTimer and startBillingManager return early when already running, so a timer
            // left running since the pause continues without a gap.
            startScreenAudioCaptureIfPossible()
            startTimer()
            startBillingManager()
            updateUIForSessionState(true)
            hideConfigCard()
            startLiveTranslationButton.text = "停止直播翻译"
            startLiveTranslationButton.setBackgroundResource(R.drawable.button_rounded_background_red)
            println("会话再次开始，新会话ID: $currentSessionId")
        }
    }
    
    /**
     * Only the waiting flag is reset: sessionId keeps the value from billing, and no local state
     * had started.
     */
    override fun onTranslationManagerDidFailToConnect(error: Throwable) {
        println("翻译管理器：连接失败 - ${error.message}")
        // 连接失败，重置等待状态
        isWaitingForTranslationConnection = false
        Toast.makeText(this, "连接翻译服务失败: ${error.message}", Toast.LENGTH_SHORT).show()
    }
    
    override fun onTranslationManagerDidDisconnect() {
        // A disconnect changes no state here; pause, end and the 4002 handler update the state
        // themselves.
        println("翻译管理器：连接断开")
    }
    
    override fun onTranslationManagerDidSendData(dataSize: Int) {
        println("翻译管理器：数据发送成功，大小: $dataSize bytes")
    }
    
    override fun onTranslationManagerDidFailToSendData(error: Throwable) {
        println("翻译管理器：数据发送失败 - ${error.message}")
    }
    
    override fun onTranslationManagerDidReceiveTranslation(result: TranslationResult) {
        // Results with empty original or translated text are skipped entirely and leave
        // lastWasFinal unchanged.
        if (result.originalText != "" && result.translatedText != "") {
            println("翻译管理器：收到翻译结果 - 原文: '${result.originalText}', 译文: '${result.translatedText}', 是否最终: ${result.isFinal}")

            // The editor and the floating window get the same insert or update, so both show the
            // same blocks.
            if (lastWasFinal) {
                editorWebView.insertTranslationBlock(result.originalText, result.translatedText)
                floatingWindow?.addTranslation(result.originalText, result.translatedText)
                println("翻译管理器：插入新的翻译结果")
            } else {
                editorWebView.updateTranslationBlock(result.originalText, result.translatedText)
                floatingWindow?.updateLastTranslation(result.originalText, result.translatedText)
                println("翻译管理器：更新进行中的翻译结果")
            }

            lastWasFinal = result.isFinal
        }
    }

    companion object {
        /**
         * These request codes differ from each other and from SCREEN_CAPTURE_REQUEST_CODE (2001),
         * so permission and activity results can be told apart.
         */
        private const val AUDIO_PERMISSION_REQUEST_CODE = 1003
        private const val OVERLAY_PERMISSION_REQUEST_CODE = 1002
        /**
         * Used as the heading of the default document, as the fallback note title, and as the
         * prefix of generated titles.
         */
        private const val DEFAULT_NOTE_TITLE = "直播翻译"
    }
}
