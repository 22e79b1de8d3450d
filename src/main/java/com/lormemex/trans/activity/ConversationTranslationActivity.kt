/*
 * Runs a two-way spoken conversation translation screen for a logged-in user. The start button
 * checks the microphone permission and opens a billing session on an IO coroutine. The returned
 * session_id is used to connect ConversationTranslationManager. When the manager reports a
 * connection, the screen switches to its recording look, sends a billing heartbeat every 30 s, and
 * starts RecordingManager, whose audio chunks are forwarded to the manager. Translation results
 * are merged into conversationMessages, which is the single message list. The current layout mode
 * decides how those results reach the horizontal pair list or the two vertical lists, which are
 * split by language code. Stopping the session, whether by the button, a failure, a disconnect or
 * a low-balance reply, ends the recorder, the heartbeat, billing and the connection.
 */
package com.lormemex.trans.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.BillingStartException
import com.lormemex.trans.api.UnauthorizedException
import com.lormemex.trans.api.model.BillingEndResponse
import com.lormemex.trans.api.model.BillingHeartbeatResponse
import com.lormemex.trans.api.model.BillingStartRequest
import com.lormemex.trans.api.model.BillingStartResponse
import com.lormemex.trans.api.model.Language
import com.lormemex.trans.dialog.LanguageSelectionDialog
import com.lormemex.trans.dialog.MessageDialog
import com.lormemex.trans.manager.ConversationTranslationManager
import com.lormemex.trans.manager.ConversationTranslationManagerDelegate
import com.lormemex.trans.manager.ConversationTranslationResult
import com.lormemex.trans.manager.LanguageManager
import com.lormemex.trans.manager.RecordManager
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.utils.DeviceInfoUtils
import com.lormemex.trans.widget.RadialGradientView
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 对话翻译界面
 */
class ConversationTranslationActivity : AppCompatActivity(), ConversationTranslationManagerDelegate {
    
    /**
     * HORIZONTAL shows every message in one list through ConversationPairAdapter. VERTICAL splits
     * the messages into a top list and a bottom list by language code, and one message can appear
     * in both.
     */
    enum class LayoutMode {
        HORIZONTAL,  // 左右布局
        VERTICAL     // 上下布局
    }
    
    /**
     * Read by reloadMessages, addMessageToView and updateMessageInView to decide which lists are
     * rebuilt or notified. Flipped only by layoutModeButton.
     */
    private var currentLayoutMode: LayoutMode = LayoutMode.HORIZONTAL
    
    // UI组件
    private lateinit var customHeaderView: FrameLayout
    private lateinit var backButton: ImageButton
    private lateinit var layoutModeButton: ImageButton
    private lateinit var rotateButton: ImageButton
    private lateinit var titleLabel: TextView
    
    private lateinit var bottomLanguageContainer: LinearLayout
    private lateinit var sourceLanguageButton: Button
    private lateinit var targetLanguageButton: Button
    private lateinit var swapLanguageButton: ImageButton
    
    private lateinit var horizontalContainerView: FrameLayout
    private lateinit var horizontalRecyclerView: RecyclerView
    
    private lateinit var verticalContainerView: LinearLayout
    private lateinit var verticalSourceRecyclerView: RecyclerView
    private lateinit var verticalTargetRecyclerView: RecyclerView
    
    /**
     * updateGradientLayerFrame uses centerButtonContainer's window position and size as the orbit
     * centre in idle mode. That method casts the two gradient views' layoutParams to
     * FrameLayout.LayoutParams and places them by margins, so their parent must be a FrameLayout.
     */
    private lateinit var centerButtonContainer: FrameLayout
    private lateinit var startStopButton: ImageButton
    private lateinit var statusLabel: TextView
    private lateinit var blueGradientView: RadialGradientView
    private lateinit var greenGradientView: RadialGradientView
    
    // 管理器
    private var conversationTranslationManager: ConversationTranslationManager? = null
    /**
     * Created in setupManagers. Its audio callback hands each chunk straight to
     * conversationTranslationManager, so recording only reaches the service while that manager
     * exists and is connected.
     */
    private var recordingManager: RecordingManager? = null
    private var recordManager: RecordManager? = null
    /**
     * Lazy, so getInstance receives this Activity only on first use, after construction.
     */
    private val languageManager: LanguageManager by lazy {
        LanguageManager.getInstance(this)
    }
    /**
     * A private preferences file that holds the last chosen source and target Language. Each field
     * is stored under its own key; see the load and save pairs below.
     */
    private val languagePrefs: SharedPreferences by lazy {
        getSharedPreferences("conversation_translation_language_prefs", MODE_PRIVATE)
    }
    /**
     * internal rather than private, so other classes in the same module that hold this Activity
     * can reach the API client and the user manager.
     */
    internal val apiService = ApiService.getInstance()
    internal val userManager: UserManager by lazy {
        UserManager.getInstance(this)
    }
    
    // 适配器
    private var horizontalAdapter: ConversationPairAdapter? = null
    /**
     * All three adapters stay null until setupRecyclerViews runs. reloadMessages does nothing
     * while any of them is null, and updateTranslationManagerLanguages only rebuilds them when all
     * three exist.
     */
    private var sourceAdapter: ConversationTextAdapter? = null
    private var targetAdapter: ConversationTextAdapter? = null
    
    // 数据：使用一个数组存储所有消息
    private val conversationMessages: MutableList<ConversationMessage> = mutableListOf()
    // 上下布局使用的数据 - 按语言code分到不同地方
    private val sourceMessages: MutableList<ConversationMessage> = mutableListOf() // 上面区域，新消息添加到底部
    /**
     * These two lists hold references to the same ConversationMessage objects as
     * conversationMessages. When a streaming message is edited in place, every list that holds it
     * sees the change. In VERTICAL mode reloadMessages rebuilds both lists from
     * conversationMessages. The top list (sourceMessages) takes messages that involve the target
     * language code, and the bottom list takes those that involve the source code.
     */
    private val targetMessages: MutableList<ConversationMessage> = mutableListOf() // 下面区域，新消息添加到底部
    
    // 自动滚动开关
    private var isHorizontalAutoScrollEnabled = true // 左右布局自动滚动开关
    /**
     * Each flag gates the smoothScrollToPosition calls in the add and update methods for its list.
     * All three start true.
     */
    private var isSourceAutoScrollEnabled = true // 上面区域自动滚动开关
    private var isTargetAutoScrollEnabled = true // 下面区域自动滚动开关
    
    // 当前语言设置
    private var currentSourceLanguage: Language? = null
    /**
     * Null until setDefaultLanguagesFromCache runs. Wherever they are read as codes, null falls
     * back to "zh-CN" for the source and "en-US" for the target.
     */
    private var currentTargetLanguage: Language? = null
    
    // 计费相关
    private var sessionId: String? = null
    /**
     * billingRunnable doubles as the marker of a running schedule: stopBillingHeartbeat shuts the
     * executor down only when it is set. sessionId, declared above, is read on every tick, so
     * clearing it silences heartbeats even before the executor stops.
     */
    private var billingExecutor: ScheduledExecutorService? = null
    private var billingRunnable: Runnable? = null
    
    // 状态管理
    private var isRecording = false
    
    // 源语言区域是否旋转
    private var isSourceAreaRotated = false
    
    // 流式ASR相关
    private var activeStreamingMessageId: String? = null
    private var lastWasFinal = true
    
    // 渐变旋转动画相关
    private var rotationHandler: Handler? = null
    private var rotationRunnable: Runnable? = null
    /**
     * Angle in radians that drives the idle orbit of the gradients. Each animation tick adds
     * 0.032, and applyRecordingAppearance resets it to 0.
     */
    private var currentRotationAngle = 0.0f
    
    companion object {
        private const val AUDIO_PERMISSION_REQUEST_CODE = 1001
        private const val OVERLAY_PERMISSION_REQUEST_CODE = 1002
        private const val LOGIN_REQUEST_CODE = 1003
    }
    
    /**
     * When the user is not logged in, the method returns before setContentView, so every lateinit
     * view stays unbound. onResume and onDestroy check isInitialized for this reason.
     * onActivityResult recreates the Activity after a successful login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 检查登录状态
        if (!userManager.isLoggedIn()) {
            showLoginActivity()
            return
        }
        
        setContentView(R.layout.activity_conversation_translation)
        
        setupUI()
        setupConstraints()
        setupScreenAlwaysOn()
        // setupUI has already called setDefaultLanguagesFromCache, but the manager did not exist
        // yet, so that call's setLanguageParameters was a no-op. setupLanguages below runs the
        // language choice again now that the manager exists, and that is when it receives the
        // codes.
        setupManagers()
        setupLanguages()
    }
    
    /**
     * 设置 UI 组件和事件监听
     */
    private fun setupUI() {
        // 设置浅色状态栏
        window.statusBarColor = Color.TRANSPARENT
        // The light status bar flag gives dark icons on the transparent bar. LAYOUT_FULLSCREEN
        // lets content draw under the bar, which is why setupConstraints pushes the header down by
        // the status bar inset.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
        
        initUIComponents()
        setupHeader()
        setupBottomLanguageContainer()
        setupCenterButton()
        setDefaultLanguagesFromCache()
        setupRecyclerViews()
        
        // 初始化布局模式
        updateLayoutMode()
        
        // 初始化时启动渐变动画（默认是idle状态）
        centerButtonContainer.post {
            // Inside post, so this runs after the first layout pass, when centerButtonContainer
            // has a real size and window position for the gradient maths. isRecording is rechecked
            // because a session could have started in between.
            if (!isRecording) {
                startRotationAnimation()
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 如果不在录音状态，启动渐变动画（未登录时界面未创建，只等登录结果）
        if (!isRecording && ::centerButtonContainer.isInitialized) {
            // startRotationAnimation cancels any running loop first. Calling it here and from the
            // post in setupUI still leaves only one 16 ms loop, so the speed does not double.
            startRotationAnimation()
        }
    }
    
    override fun onPause() {
        super.onPause()
        // 暂停时停止动画
        stopRotationAnimation()
    }
    
    /**
     * 初始化 UI 组件
     */
    private fun initUIComponents() {
        customHeaderView = findViewById(R.id.customHeaderView)
        backButton = findViewById(R.id.backButton)
        layoutModeButton = findViewById(R.id.layoutModeButton)
        rotateButton = findViewById(R.id.rotateButton)
        titleLabel = findViewById(R.id.titleLabel)
        
        bottomLanguageContainer = findViewById(R.id.bottomLanguageContainer)
        sourceLanguageButton = findViewById(R.id.sourceLanguageButton)
        targetLanguageButton = findViewById(R.id.targetLanguageButton)
        swapLanguageButton = findViewById(R.id.swapLanguageButton)
        
        horizontalContainerView = findViewById(R.id.horizontalContainerView)
        horizontalRecyclerView = findViewById(R.id.horizontalRecyclerView)
        
        verticalContainerView = findViewById(R.id.verticalContainerView)
        verticalSourceRecyclerView = findViewById(R.id.verticalSourceRecyclerView)
        verticalTargetRecyclerView = findViewById(R.id.verticalTargetRecyclerView)
        
        centerButtonContainer = findViewById(R.id.centerButtonContainer)
        startStopButton = findViewById(R.id.startStopButton)
        statusLabel = findViewById(R.id.statusLabel)
        blueGradientView = findViewById(R.id.blueGradientView)
        greenGradientView = findViewById(R.id.greenGradientView)
    }
    
    /**
     * 设置自定义导航标题
     */
    private fun setupHeader() {
        // 返回按钮
        backButton.setOnClickListener {
            // While recording, leaving goes through the confirmation dialog, whose confirm button
            // runs stopSession before finish so billing and the connection are ended.
            if (isRecording) {
                showExitConfirmation()
            } else {
                finish()
            }
        }
        
        // 布局模式按钮
        layoutModeButton.setOnClickListener {
            // Toggling only changes the mode field. updateLayoutMode swaps the visible container
            // and rebuilds the lists for the new mode.
            currentLayoutMode = if (currentLayoutMode == LayoutMode.HORIZONTAL) {
                LayoutMode.VERTICAL
            } else {
                LayoutMode.HORIZONTAL
            }
            updateLayoutMode()
        }
        
        // 旋转按钮
        rotateButton.setOnClickListener {
            // Only the top list is rotated, animated over 300 ms, so a person across the table can
            // read it. The button is visible only in VERTICAL mode, and switching to HORIZONTAL
            // resets the rotation without animation.
            isSourceAreaRotated = !isSourceAreaRotated
            // 旋转上面区域的RecyclerView
            verticalSourceRecyclerView.animate()
                .rotation(if (isSourceAreaRotated) 180f else 0f)
                .setDuration(300)
                .start()
        }
    }
    
    /**
     * 设置底部语言选择容器
     */
    private fun setupBottomLanguageContainer() {
        // At this point in setupUI the languages may still be null, so the buttons show the
        // built-in Chinese and English defaults until setDefaultLanguagesFromCache runs.
        updateLanguageButtons()
        
        // 源语言按钮点击
        sourceLanguageButton.setOnClickListener {
            showLanguageSelection(isSource = true)
        }
        
        // 目标语言按钮点击
        targetLanguageButton.setOnClickListener {
            showLanguageSelection(isSource = false)
        }
        
        // 交换语言按钮点击
        swapLanguageButton.setOnClickListener {
            // Swaps the two Language objects and saves each non-null side to preferences.
            // updateTranslationManagerLanguages then rebuilds the adapters with the swapped codes
            // and already calls reloadMessages when all three adapters exist, and the
            // reloadMessages call that follows reloads again.
            val temp = currentSourceLanguage
            currentSourceLanguage = currentTargetLanguage
            currentTargetLanguage = temp
            // 保存交换后的语言到缓存
            currentSourceLanguage?.let { saveCachedSourceLanguage(it) }
            currentTargetLanguage?.let { saveCachedTargetLanguage(it) }
            updateLanguageButtons()
            updateTranslationManagerLanguages()
            reloadMessages()
        }
    }
    
    /**
     * 显示语言选择
     */
    private fun showLanguageSelection(isSource: Boolean) {
        println("=== 显示语言选择 ===")
        println("isSource: $isSource")
        
        // An empty list shows a toast and starts a refresh. The dialog opens from the refresh
        // callback only when the refresh succeeds; otherwise the error text is shown, or a generic
        // text when the error is null.
        val availableLanguages = languageManager.getConversationLanguages()
        println("对话翻译语言数量: ${availableLanguages.size}")
        
        if (availableLanguages.isEmpty()) {
            // 语言列表为空，尝试刷新
            Toast.makeText(this, "语言列表为空，请稍后再试", Toast.LENGTH_SHORT).show()
            languageManager.refreshLanguages { success, error ->
                if (success) {
                    val languages = languageManager.getConversationLanguages()
                    showLanguageSelectionDialog(isSource, languages)
                } else {
                    Toast.makeText(this, "语言数据加载失败: ${error ?: "未知错误"}", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        
        showLanguageSelectionDialog(isSource, availableLanguages)
    }
    
    /**
     * 显示语言选择对话框
     */
    private fun showLanguageSelectionDialog(isSource: Boolean, availableLanguages: List<Language>) {
        println("显示语言选择对话框 - isSource: $isSource, 语言数量: ${availableLanguages.size}")
        
        // 确定当前选中的语言
        val currentFromLanguage: Language = currentSourceLanguage ?: createDefaultSourceLanguage()
        // The dialog always receives two non-null languages. A side that is still null is filled
        // with the built-in Chinese or English default.
        val currentToLanguage: Language = currentTargetLanguage ?: createDefaultTargetLanguage()
        
        // Repeats the empty check because this method is also reached from the refresh callback,
        // where a successful refresh can still return an empty list.
        if (availableLanguages.isEmpty()) {
            println("⚠️ 语言列表为空，无法显示对话框")
            Toast.makeText(this, "语言列表为空，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 创建并显示对话框
        val dialog = LanguageSelectionDialog.newInstance(
            isSource = isSource,
            currentSourceLanguage = currentFromLanguage,
            currentTargetLanguage = currentToLanguage,
            availableLanguages = availableLanguages
        )
        
        dialog.setOnLanguageSelectedListener(object : LanguageSelectionDialog.OnLanguageSelectedListener {
            override fun onLanguageSelected(language: Language, isSource: Boolean) {
                // The isSource passed back by the dialog decides which side changes. That side is
                // saved to preferences at once, so the choice survives a restart even if no
                // session runs.
                if (isSource) {
                    currentSourceLanguage = language
                    // 保存源语言到缓存
                    saveCachedSourceLanguage(language)
                } else {
                    currentTargetLanguage = language
                    // 保存目标语言到缓存
                    saveCachedTargetLanguage(language)
                }
                
                updateLanguageButtons()
                updateTranslationManagerLanguages()
                
                // 语言切换成功提示
                val sourceName = currentSourceLanguage?.let {
                    it.chineseName ?: it.name
                }
                val targetName = currentTargetLanguage?.let {
                    it.chineseName ?: it.name
                }
                Toast.makeText(this@ConversationTranslationActivity, "语言已切换为 $sourceName → $targetName", Toast.LENGTH_SHORT).show()
            }
        })
        
        dialog.show(supportFragmentManager, "LanguageSelectionDialog")
    }
    
    /**
     * 更新翻译管理器的语言
     */
    private fun updateTranslationManagerLanguages() {
        // 未设置语言时使用默认 code
        val sourceLangCode = currentSourceLanguage?.code ?: "zh-CN" // 默认源语言
        // The manager call is a no-op while conversationTranslationManager is null, as it is
        // during setupUI.
        val targetLangCode = currentTargetLanguage?.code ?: "en-US" // 默认目标语言
        
        // 更新翻译管理器
        conversationTranslationManager?.setLanguageParameters(sourceLangCode, targetLangCode)
        
        // 更新 adapter 的 sourceLanguageCode
        if (horizontalAdapter != null && sourceAdapter != null && targetAdapter != null) {
            // The adapters take language codes in their constructors, so a language change needs
            // new instances. The codes are crossed: the top list's adapter gets the target code
            // and the bottom list's adapter gets the source code, the same pairing as in
            // setupRecyclerViews. reloadMessages then fills the vertical lists for the new codes.
            horizontalAdapter = ConversationPairAdapter(
                conversationMessages,
                currentSourceLanguage,
                currentTargetLanguage,
                sourceLangCode
            )
            horizontalRecyclerView.adapter = horizontalAdapter
            
            sourceAdapter = ConversationTextAdapter(sourceMessages, targetLangCode)
            verticalSourceRecyclerView.adapter = sourceAdapter
            
            targetAdapter = ConversationTextAdapter(targetMessages, sourceLangCode)
            verticalTargetRecyclerView.adapter = targetAdapter
            
            reloadMessages()
        }
    }
    
    /**
     * 更新语言按钮显示
     */
    private fun updateLanguageButtons() {
        // Null sides show the built-in defaults but are not stored into the fields.
        val fromLanguage = currentSourceLanguage ?: createDefaultSourceLanguage()
        val toLanguage = currentTargetLanguage ?: createDefaultTargetLanguage()
        
        sourceLanguageButton.text = createLanguageButtonText(fromLanguage)
        targetLanguageButton.text = createLanguageButtonText(toLanguage)
    }
    
    /**
     * 创建语言按钮的富文本：第一行语言名称，第二行本地名称或英文名称
     */
    private fun createLanguageButtonText(language: Language): CharSequence {
        // takeIf with isNullOrEmpty also rejects the empty strings that loadCached* puts in for
        // missing names. For example, a cached language with chineseName "" shows name on the
        // first line, and one with nativeName "" shows englishName on the second.
        val localizedName = language.chineseName.takeIf { !it.isNullOrEmpty() } ?: language.name
        val nativeOrEnglish = language.nativeName.takeIf { !it.isNullOrEmpty() } ?: language.englishName
        val fullText = "$localizedName\n$nativeOrEnglish"
        val spannable = SpannableString(fullText)
        
        // The span ranges depend on this length. For "中文" the length is 2, the newline sits at
        // index 2, the title spans are [0,2), and the subtitle starts at 3.
        val localizedNameLength = localizedName.length
        
        // 语言名称：粗体
        spannable.setSpan(
            AbsoluteSizeSpan((13 * resources.displayMetrics.density).toInt(), false),
            0,
            localizedNameLength,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The title's AbsoluteSizeSpan is built with dip=false, so 13 is multiplied by density by
        // hand; at density 3 that is 39 px. The color span sets black, and sans-serif-black gives
        // the heavy weight.
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#000000")),
            0,
            localizedNameLength,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // 设置为粗体
        spannable.setSpan(
            TypefaceSpan("sans-serif-black"),
            0,
            localizedNameLength,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // 副标题：常规字体
        val subtitleStart = localizedNameLength + 1
        // The subtitle runs from just after the newline to the end of the text. It gets 10 dp,
        // computed the same way, in a regular sans-serif face.
        val subtitleEnd = fullText.length
        spannable.setSpan(
            AbsoluteSizeSpan((10 * resources.displayMetrics.density).toInt(), false),
            subtitleStart,
            subtitleEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#000000")),
            subtitleStart,
            subtitleEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            TypefaceSpan("sans-serif"),
            subtitleStart,
            subtitleEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        return spannable
    }
    
    /**
     * 设置中心按钮
     */
    private fun setupCenterButton() {
        // 开始/停止按钮
        startStopButton.setOnClickListener {
            // While a connection is pending, startSession has disabled this button, so a second
            // tap cannot start a second billing session. isRecording only becomes true on connect.
            if (isRecording) {
                stopSession()
            } else {
                startSession()
            }
        }
        
        // 设置渐变背景
        setupRadialGradient()
    }
    
    /**
     * 设置渐变背景
     */
    private fun setupRadialGradient() {
        // Both gradients fade from a centre color to a middle color to fully transparent white.
        val blueBase = Color.parseColor("#57CFFF")
        val greenBase = Color.parseColor("#47FFE3")
        
        // 设置蓝色渐变（中心到外围）
        val blueCenter = Color.argb(66, Color.red(blueBase), Color.green(blueBase), Color.blue(blueBase)) // 0.26 alpha
        // Alpha 66/255 ≈ 0.26 at the centre and 33/255 ≈ 0.13 in the middle. The green gradient
        // below uses the same two values.
        val blueMiddle = Color.argb(33, Color.red(blueBase), Color.green(blueBase), Color.blue(blueBase)) // 0.13 alpha
        val blueEdge = Color.argb(0, Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)) // 透明
        blueGradientView.setGradientColors(blueCenter, blueMiddle, blueEdge)
        
        // 设置绿色渐变（中心到外围）
        val greenCenter = Color.argb(66, Color.red(greenBase), Color.green(greenBase), Color.blue(greenBase)) // 0.26 alpha
        val greenMiddle = Color.argb(33, Color.red(greenBase), Color.green(greenBase), Color.blue(greenBase)) // 0.13 alpha
        val greenEdge = Color.argb(0, Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)) // 透明
        greenGradientView.setGradientColors(greenCenter, greenMiddle, greenEdge)
    }
    
    /**
     * 设置约束
     */
    private fun setupConstraints() {
        // The header's top margin follows the status bar inset, since LAYOUT_FULLSCREEN lets
        // content draw beneath the bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.customHeaderView)) { view, insets ->
            val statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            // The extra 10 is in pixels, not dp. A 72 px status bar gives a top margin of 82. The
            // insets are returned unconsumed, so other views still receive them.
            params.topMargin = statusBarsInsets.top + 10 // headerMargin = 10
            insets
        }
    }
    
    /**
     * 设置屏幕常亮
     */
    private fun setupScreenAlwaysOn() {
        // Keeps the display on while this window is visible. onDestroy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    /**
     * 设置管理器
     */
    private fun setupManagers() {
        // 初始化对话翻译管理器
        conversationTranslationManager = ConversationTranslationManager(this)
        // The manager reports connection, disconnection, results and errors to this Activity
        // through the delegate methods at the end of the class. The methods that touch the UI wrap
        // their work in runOnUiThread.
        conversationTranslationManager?.setDelegate(this)
        
        // 初始化录音管理器，音频数据直接发送给翻译管理器
        recordingManager = RecordingManager(
            context = this,
        )
        // Each chunk is passed straight on without buffering here. Chunks only matter after
        // connect, because recording starts in conversationTranslationManagerDidConnect.
        recordingManager?.setAudioDataCallback { audioData ->
            conversationTranslationManager?.sendAudioData(audioData)
        }
    }
    
    /**
     * 设置语言列表
     */
    private fun setupLanguages() {
        // 优先从缓存加载语言并立即使用（同步）
        setDefaultLanguagesFromCache()
        
        // 异步刷新语言列表（不覆盖已设置的缓存语言）
        languageManager.refreshLanguages { success, error ->
            if (success) {
                println("✅ 语言数据刷新成功")
            } else {
                // A successful refresh only logs. It does not replace the languages already
                // picked, and a failure shows a toast only when an error text is given.
                error?.let {
                    Toast.makeText(this, "语言数据加载失败: $it", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 设置默认语言 - 优先使用用户缓存的语言，否则从可用语言中选择默认值
     */
    private fun setDefaultLanguagesFromCache() {
        // Source order: cached value, then the first listed language coded "zh-CN" or "zh", then
        // the first listed language, then the built-in Chinese. Target order: cached, then "en" or
        // "en-US", then first listed, then built-in English. With no cache and the list [ja,
        // en-US], the source is ja and the target en-US. With a one-entry list, both sides get
        // that same entry.
        println("🔄 从缓存同步加载语言...")
        
        // 优先从缓存加载语言（同步）
        var cachedSourceLanguage = loadCachedSourceLanguage()
        // Cached languages are used as they are, without checking that they are still in the
        // current language list.
        var cachedTargetLanguage = loadCachedTargetLanguage()
        
        // 如果缓存中的语言存在，直接使用
        if (cachedSourceLanguage != null) {
            currentSourceLanguage = cachedSourceLanguage
            println("✅ 从缓存恢复源语言: ${cachedSourceLanguage.name} (code: ${cachedSourceLanguage.code})")
        } else {
            // 优先选择中文，否则使用第一个可用语言
            val conversationLanguages = languageManager.getConversationLanguages()
            // Runs only when nothing is cached. It needs the list already loaded in
            // LanguageManager; an empty list falls through to the built-in default.
            cachedSourceLanguage = conversationLanguages.firstOrNull { it.code == "zh-CN" || it.code == "zh" }
                ?: conversationLanguages.firstOrNull()
            
            if (cachedSourceLanguage != null) {
                currentSourceLanguage = cachedSourceLanguage
                println("✅ 设置默认源语言: ${cachedSourceLanguage.name} (code: ${cachedSourceLanguage.code})")
            } else {
                currentSourceLanguage = createDefaultSourceLanguage()
                println("✅ 使用创建默认源语言: ${currentSourceLanguage?.name} (code: ${currentSourceLanguage?.code})")
            }
        }
        
        if (cachedTargetLanguage != null) {
            currentTargetLanguage = cachedTargetLanguage
            println("✅ 从缓存恢复目标语言: ${cachedTargetLanguage.name} (code: ${cachedTargetLanguage.code})")
        } else {
            // 优先选择英文，否则使用第一个可用语言
            val conversationLanguages = languageManager.getConversationLanguages()
            // Matches either "en" or "en-US", which covers the built-in default's code "en" as
            // well as a server entry coded "en-US".
            cachedTargetLanguage = conversationLanguages.firstOrNull { it.code == "en" || it.code == "en-US" }
                ?: conversationLanguages.firstOrNull()
            
            if (cachedTargetLanguage != null) {
                currentTargetLanguage = cachedTargetLanguage
                println("✅ 设置默认目标语言: ${cachedTargetLanguage.name} (code: ${cachedTargetLanguage.code})")
            } else {
                currentTargetLanguage = createDefaultTargetLanguage()
                println("✅ 使用创建默认目标语言: ${currentTargetLanguage?.name} (code: ${currentTargetLanguage?.code})")
            }
        }
        
        // Refreshes the button text, then pushes the codes to the manager and rebuilds the
        // adapters. Both steps do nothing until the manager and all three adapters exist.
        updateLanguageButtons()
        updateTranslationManagerLanguages()
        
        // 更新 horizontalAdapter 的 sourceLanguageCode（如果 adapter 已初始化）
        if (horizontalAdapter != null) {
            // Rebuilds the pair adapter with the chosen languages, but only when it already
            // exists. On the first call, during setupUI, it does not exist yet, and
            // setupRecyclerViews builds it afterwards.
            val sourceLangCode = currentSourceLanguage?.code ?: "zh-CN"
            horizontalAdapter = ConversationPairAdapter(
                conversationMessages,
                currentSourceLanguage,
                currentTargetLanguage,
                sourceLangCode
            )
            horizontalRecyclerView.adapter = horizontalAdapter
        }
        
        // 打印最终语言设置
        val finalSourceCode = currentSourceLanguage?.code
        val finalSourceName = currentSourceLanguage?.chineseName
        val finalTargetCode = currentTargetLanguage?.code
        val finalTargetName = currentTargetLanguage?.chineseName
        println("📊 最终状态 - 源语言: $finalSourceCode ($finalSourceName), 目标语言: $finalTargetCode ($finalTargetName)")
    }
    
    /**
     * 设置默认语言 - 优先使用用户缓存的语言，否则从可用语言中选择默认值
     */
    private fun setDefaultLanguages() {
        // Uses the same selection order as setDefaultLanguagesFromCache, but only updates the
        // button text. It does not update the translation manager or the adapters.
        println("🔄 开始设置默认语言...")
        
        // 优先从缓存加载语言
        val cachedSourceLanguage = loadCachedSourceLanguage()
        val cachedTargetLanguage = loadCachedTargetLanguage()
        
        // 打印缓存状态
        val sourceCodeStr = if (cachedSourceLanguage != null) "有缓存" else "无缓存"
        val targetCodeStr = if (cachedTargetLanguage != null) "有缓存" else "无缓存"
        println("📦 缓存状态 - 源语言: $sourceCodeStr, 目标语言: $targetCodeStr")
        
        // 如果缓存中的语言存在，直接使用
        if (cachedSourceLanguage != null) {
            val oldCode = currentSourceLanguage?.code
            currentSourceLanguage = cachedSourceLanguage
            println("✅ 从缓存恢复源语言: ${cachedSourceLanguage.name} (code: ${cachedSourceLanguage.code})")
            println("   🔄 变化: ${oldCode ?: "null"} -> ${cachedSourceLanguage.code}")
        } else {
            // 优先选择中文，否则使用第一个可用语言
            val conversationLanguages = languageManager.getConversationLanguages()
            val defaultSourceLanguage = conversationLanguages.firstOrNull { it.code == "zh-CN" || it.code == "zh" }
                ?: conversationLanguages.firstOrNull()
            
            if (defaultSourceLanguage != null) {
                currentSourceLanguage = defaultSourceLanguage
                println("✅ 设置默认源语言: ${defaultSourceLanguage.name} (code: ${defaultSourceLanguage.code})")
            } else {
                currentSourceLanguage = createDefaultSourceLanguage()
                println("✅ 使用创建默认源语言: ${currentSourceLanguage?.name} (code: ${currentSourceLanguage?.code})")
            }
        }
        
        if (cachedTargetLanguage != null) {
            val oldCode = currentTargetLanguage?.code ?: "null"
            currentTargetLanguage = cachedTargetLanguage
            println("✅ 从缓存恢复目标语言: ${cachedTargetLanguage.name} (code: ${cachedTargetLanguage.code})")
            println("   🔄 变化: $oldCode -> ${cachedTargetLanguage.code}")
        } else {
            // 优先选择英文，否则使用第一个可用语言
            val conversationLanguages = languageManager.getConversationLanguages()
            val defaultTargetLanguage = conversationLanguages.firstOrNull { it.code == "en" || it.code == "en-US" }
                ?: conversationLanguages.firstOrNull()
            
            if (defaultTargetLanguage != null) {
                currentTargetLanguage = defaultTargetLanguage
            } else {
                currentTargetLanguage = createDefaultTargetLanguage()
            }
        }
        
        // 更新语言按钮
        updateLanguageButtons()
    }
    
    /**
     * 创建默认源语言（中文）
     */
    private fun createDefaultSourceLanguage(): Language {
        // The built-in source language uses "zh-CN" for both code and lanCode, which matches the
        // "zh-CN" fallback used elsewhere.
        return Language(
            code = "zh-CN",
            name = "Chinese",
            englishName = "Chinese (Simplified)",
            nativeName = "中文（普通话）",
            chineseName = "中文",
            flag = "🇨🇳",
            lanCode = "zh-CN"
        )
    }
    
    /**
     * 创建默认目标语言（英文）
     */
    private fun createDefaultTargetLanguage(): Language {
        // The built-in target language has code "en" but lanCode "en-US". Code that falls back to
        // a plain string uses "en-US" for the code instead.
        return Language(
            code = "en",
            name = "English",
            englishName = "English",
            nativeName = "English",
            chineseName = "英语",
            flag = "🇺🇸",
            lanCode = "en-US"
        )
    }
    
    /**
     * 从缓存加载源语言
     */
    private fun loadCachedSourceLanguage(): Language? {
        // Reads the seven keys written by saveCachedSourceLanguage.
        val code = languagePrefs.getString("cached_source_language_code", null)
        val name = languagePrefs.getString("cached_source_language_name", null)
        val englishName = languagePrefs.getString("cached_source_language_english_name", null)
        val nativeName = languagePrefs.getString("cached_source_language_native_name", null)
        val chineseName = languagePrefs.getString("cached_source_language_chinese_name", null)
        val flag = languagePrefs.getString("cached_source_language_flag", null)
        val lanCode = languagePrefs.getString("cached_source_language_lan_code", null)
        
        // code and name are both required. Missing names become "", which createLanguageButtonText
        // treats as absent, while flag and lanCode may stay null.
        if (code != null && name != null) {
            return Language(
                code = code,
                name = name,
                englishName = englishName ?: "",
                nativeName = nativeName ?: "",
                chineseName = chineseName ?: "",
                flag = flag,
                lanCode = lanCode
            )
        }
        return null
    }
    
    /**
     * 保存源语言到缓存
     */
    private fun saveCachedSourceLanguage(language: Language) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after this sees the new values. Passing a null value to putString
        // removes that key.
        languagePrefs.edit()
            .putString("cached_source_language_code", language.code)
            .putString("cached_source_language_name", language.name)
            .putString("cached_source_language_english_name", language.englishName)
            .putString("cached_source_language_native_name", language.nativeName)
            .putString("cached_source_language_chinese_name", language.chineseName)
            .putString("cached_source_language_flag", language.flag)
            .putString("cached_source_language_lan_code", language.lanCode)
            .apply()
    }
    
    /**
     * 从缓存加载目标语言
     */
    private fun loadCachedTargetLanguage(): Language? {
        // Mirror of loadCachedSourceLanguage for the target side, with the same rule that both
        // code and name must be present.
        val code = languagePrefs.getString("cached_target_language_code", null)
        val name = languagePrefs.getString("cached_target_language_name", null)
        val englishName = languagePrefs.getString("cached_target_language_english_name", null)
        val nativeName = languagePrefs.getString("cached_target_language_native_name", null)
        val chineseName = languagePrefs.getString("cached_target_language_chinese_name", null)
        val flag = languagePrefs.getString("cached_target_language_flag", null)
        val lanCode = languagePrefs.getString("cached_target_language_lan_code", null)
        
        if (code != null && name != null) {
            return Language(
                code = code,
                name = name,
                englishName = englishName ?: "",
                nativeName = nativeName ?: "",
                chineseName = chineseName ?: "",
                flag = flag,
                lanCode = lanCode
            )
        }
        return null
    }
    
    /**
     * 保存目标语言到缓存
     */
    private fun saveCachedTargetLanguage(language: Language) {
        // Mirror of saveCachedSourceLanguage. The keys use the target prefix, so the two sides
        // never overwrite each other.
        languagePrefs.edit()
            .putString("cached_target_language_code", language.code)
            .putString("cached_target_language_name", language.name)
            .putString("cached_target_language_english_name", language.englishName)
            .putString("cached_target_language_native_name", language.nativeName)
            .putString("cached_target_language_chinese_name", language.chineseName)
            .putString("cached_target_language_flag", language.flag)
            .putString("cached_target_language_lan_code", language.lanCode)
            .apply()
    }
    
    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerViews() {
        // 左右布局适配器
        // source 和 target code 根据用户缓存的语言设置，默认使用 zh-CN 和 en-US
        val sourceLangCode = currentSourceLanguage?.code ?: "zh-CN"
        // All three adapters are built here, after setDefaultLanguagesFromCache has chosen the
        // languages, so they start with the chosen codes rather than the fallbacks.
        horizontalAdapter = ConversationPairAdapter(conversationMessages, currentSourceLanguage, currentTargetLanguage, sourceLangCode)
        horizontalRecyclerView.layoutManager = LinearLayoutManager(this)
        horizontalRecyclerView.adapter = horizontalAdapter
        
        // 上下布局适配器
        // sourceAdapter 用于上面区域（显示源语言消息），targetLanguageCode 用于点击翻译
        // 翻译方向：源语言消息点击后翻译成目标语言（targetLangCode）
        val sourceTargetLangCode = currentTargetLanguage?.code ?: "en-US"
        // Crossed code: the top list gets the target code.
        sourceAdapter = ConversationTextAdapter(sourceMessages, sourceTargetLangCode)
        verticalSourceRecyclerView.layoutManager = LinearLayoutManager(this)
        verticalSourceRecyclerView.adapter = sourceAdapter
        
        // targetAdapter 用于下面区域（显示目标语言消息），sourceLanguageCode 用于点击翻译
        // 翻译方向：目标语言消息点击后翻译成源语言（sourceLangCode）
        targetAdapter = ConversationTextAdapter(targetMessages, sourceLangCode)
        // Each RecyclerView has its own LinearLayoutManager. A RecyclerView cannot share a
        // LayoutManager instance with another.
        verticalTargetRecyclerView.layoutManager = LinearLayoutManager(this)
        verticalTargetRecyclerView.adapter = targetAdapter
    }
    
    /**
     * 切换布局模式
     */
    private fun updateLayoutMode() {
        // The rest of the method sets visibility, the mode icon and the rotate button for the new
        // mode, then reloads the messages.
        println("🔄 updateLayoutMode - currentLayoutMode: $currentLayoutMode")
        when (currentLayoutMode) {
            LayoutMode.HORIZONTAL -> {
                // 显示左右布局，隐藏上下布局
                horizontalContainerView.visibility = View.VISIBLE
                // VISIBLE and GONE are set together, so exactly one container is shown and the
                // hidden one takes no space.
                verticalContainerView.visibility = View.GONE
                layoutModeButton.setImageResource(R.drawable.rectangle_split_2x1)
                rotateButton.visibility = View.GONE
                // 重置旋转状态
                isSourceAreaRotated = false
                // Set directly, not animated, so a later switch back to VERTICAL starts with the
                // top list upright, matching isSourceAreaRotated = false.
                verticalSourceRecyclerView.rotation = 0f
                println("  ✅ 切换到左右布局")
            }
            LayoutMode.VERTICAL -> {
                // 显示上下布局，隐藏左右布局
                horizontalContainerView.visibility = View.GONE
                verticalContainerView.visibility = View.VISIBLE
                
                // 确保上下布局的 RecyclerView 可见
                verticalSourceRecyclerView.visibility = View.VISIBLE
                verticalTargetRecyclerView.visibility = View.VISIBLE
                
                layoutModeButton.setImageResource(R.drawable.rectangle_split_1x2)
                rotateButton.visibility = View.VISIBLE
                
                println("  ✅ 切换到上下布局")
                println("  📊 verticalContainerView.visibility: ${verticalContainerView.visibility}")
                println("  📊 verticalSourceRecyclerView.visibility: ${verticalSourceRecyclerView.visibility}")
                println("  📊 verticalTargetRecyclerView.visibility: ${verticalTargetRecyclerView.visibility}")
                println("  📊 verticalContainerView.height: ${verticalContainerView.height}")
                println("  📊 verticalSourceRecyclerView.height: ${verticalSourceRecyclerView.height}")
                println("  📊 verticalTargetRecyclerView.height: ${verticalTargetRecyclerView.height}")
            }
        }
        // Needed because HORIZONTAL and VERTICAL read different lists. Streaming updates made in
        // one mode only reach the other mode's lists through this rebuild.
        reloadMessages()
    }
    
    // ==================== 计费管理 (BILLING) ====================
    
    /**
     * 开始会话
     */
    private fun startSession() {
        // 检查录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) 
            != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, the method asks for it and returns.
            // onRequestPermissionsResult calls startSession again if it is granted, so this check
            // runs a second time.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                AUDIO_PERMISSION_REQUEST_CODE
            )
            return
        }
        
        // The button stays disabled until applyRecordingAppearance (connected) or
        // applyIdleAppearance (any failure) enables it again.
        statusLabel.text = "连接中..."
        startStopButton.isEnabled = false
        
        // 调用开始计费API
        callStartBillingAPI { result ->
            result.onSuccess { startResponse ->
                val newSessionId = startResponse.result?.session_id
                // A success without a session_id is handled like a failure. With an id, the codes
                // are pushed to the manager before connect. Recording and the heartbeat wait for
                // conversationTranslationManagerDidConnect.
                if (newSessionId != null) {
                    sessionId = newSessionId
                    println("📥 计费开始成功: session_id=$newSessionId")
                    
                    // 更新翻译管理器的语言
                    updateTranslationManagerLanguages()
                    
                    // 使用 session_id 连接翻译服务
                    conversationTranslationManager?.connect(newSessionId)
                } else {
                    println("❌ 开始计费失败：会话ID为空")
                    runOnUiThread {
                        applyIdleAppearance(false)
                        Toast.makeText(this, "开始会话失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }.onFailure { error ->
                println("❌ 开始计费失败: ${error.message}")
                runOnUiThread {
                    applyIdleAppearance(false)
                    
                    // 检查是否是余额不足错误
                    val billingError = error as? BillingStartException
                    // Business code 4001 in BillingStartException opens the low-balance dialog.
                    // UnauthorizedException sends the user to login. Any other error only shows a
                    // toast. In each case the idle look has already been restored.
                    if (billingError != null && billingError.code == 4001) {
                        handleInsufficientBalanceForStart(billingError.response)
                    } else if (error is UnauthorizedException) {
                        // 未授权错误 - 需要登录
                        println("⚠️ 未授权，需要登录")
                        showLoginActivity()
                    } else {
                        Toast.makeText(this, "开始会话失败: ${error.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
    
    /**
     * 调用开始计费API
     * translation_type = 4 (对话翻译)
     */
    private fun callStartBillingAPI(callback: (Result<BillingStartResponse>) -> Unit) {
        println("📤 会话开始请求（对话翻译）")
        
        // service_type 4 tells the billing API this is conversation translation. The device id is
        // sent with the request.
        val deviceId = DeviceInfoUtils.getDeviceId(this)
        val request = BillingStartRequest(
            device_id = deviceId,
            service_type = 4 // 对话翻译
        )
        
        // 使用协程调用API
        CoroutineScope(Dispatchers.IO).launch {
            // The token is read on the IO thread, together with the network call. The result goes
            // back to the main looper through Handler.post, so the callback can touch views
            // directly.
            val token = userManager.getToken()
            val result = apiService.startBilling(request, token)
            Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }
    
    /**
     * 调用结束计费API
     */
    private fun callEndBillingAPI(sessionId: String, callback: (Result<BillingEndResponse>) -> Unit) {
        println("📤 计费结束请求: session_id=$sessionId")
        
        // Same pattern as callStartBillingAPI: the request runs on IO and the callback on the main
        // looper. It does not depend on sessionId, which the caller may clear right after.
        CoroutineScope(Dispatchers.IO).launch {
            val token = userManager.getToken()
            val result = apiService.endBilling(sessionId, token)
            Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }
    
    /**
     * 启动计费心跳
     * 每30秒调用一次心跳接口
     */
    private fun startBillingHeartbeat() {
        // Stopping first keeps at most one executor alive if connect is reported more than once.
        stopBillingHeartbeat() // 先停止之前的心跳
        
        // 使用 ScheduledExecutorService 实现30秒间隔的心跳
        billingExecutor = Executors.newSingleThreadScheduledExecutor()
        // Each tick reads sessionId again and runs BillingHeartbeatTask on its own IO coroutine,
        // so a slow request does not hold up the scheduler thread. The task also receives this
        // Activity.
        val runnable = Runnable {
            sessionId?.let { sid ->
                CoroutineScope(Dispatchers.IO).launch {
                    BillingHeartbeatTask(this@ConversationTranslationActivity, sid).run()
                }
            }
        }
        billingRunnable = runnable
        
        // The first heartbeat is sent 30 s after connect, then one every 30 s at a fixed rate.
        billingExecutor?.scheduleAtFixedRate(
            runnable,
            30, // 初始延迟30秒
            30, // 每30秒执行一次
            TimeUnit.SECONDS
        )
    }
    
    /**
     * 停止计费心跳
     */
    private fun stopBillingHeartbeat() {
        // shutdown() cancels the periodic task, because a scheduled executor drops periodic tasks
        // on shutdown by default. A coroutine already launched by a tick is not cancelled.
        billingRunnable?.let {
            billingExecutor?.shutdown()
            billingExecutor = null
            billingRunnable = null
        }
    }
    
    // ==================== 登录管理 (LOGIN) ====================
    
    /**
     * 显示登录界面
     */
    internal fun showLoginActivity() {
        // The result returns to onActivityResult under LOGIN_REQUEST_CODE. This is called from
        // onCreate before any view exists, and after an unauthorized billing reply.
        val intent = Intent(this, LoginActivity::class.java)
        startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }
    
    /**
     * 处理登录Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST_CODE) {
            // Only RESULT_OK with login_success true keeps the screen. recreate() reruns onCreate,
            // which now passes the login check and builds the UI. Any other outcome, including
            // cancel, finishes this Activity.
            if (resultCode == RESULT_OK) {
                val loginSuccess = data?.getBooleanExtra("login_success", false) ?: false
                if (loginSuccess) {
                    println("✅ 登录成功")
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    // 重新创建Activity以刷新登录状态
                    recreate()
                } else {
                    // 登录未成功，关闭当前Activity
                    finish()
                }
            } else {
                // 用户取消登录，关闭当前Activity
                finish()
            }
        }
    }
    
    /**
     * 处理开始会话时的余额不足错误
     */
    private fun handleInsufficientBalanceForStart(response: BillingStartResponse) {
        // No billing session was opened, so nothing is stopped here. The caller has already
        // restored the idle look before this dialog opens.
        println("⚠️ 开始会话时余额不足，code: ${response.code}, message: ${response.message}")
        
        val message = response.message ?: "剩余时长不足，开始会话失败"
        
        val dialog = MessageDialog.newInstance(
            title = "余额不足",
            message = message,
            confirmText = "确认",
            cancelText = "取消",
            showCancel = true,
            onConfirm = {
                // 跳转到购买页面
                val intent = Intent(this, VipPurchaseActivity::class.java)
                startActivity(intent)
            },
            onCancel = {
                // 同样跳转到购买页面
                val intent = Intent(this, VipPurchaseActivity::class.java)
                startActivity(intent)
            }
        )
        // Not cancelable, so back or an outside tap cannot dismiss it. Both buttons open
        // VipPurchaseActivity.
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "InsufficientBalanceDialog")
    }
    
    /**
     * 处理余额不足的情况（心跳返回余额不足时调用）
     */
    internal fun handleInsufficientBalance(response: BillingHeartbeatResponse) {
        // Unlike the start-time case, a session is running here, so stopSession ends it before the
        // dialog opens. The message comes from result.message, then message, then a default text.
        println("⚠️ 余额不足，code: ${response.code}, message: ${response.message}")
        
        // 停止会话
        stopSession()
        
        // 获取提示消息
        val message = response.result?.message ?: response.message ?: "余额不足，会话已暂停"
        
        // 显示余额不足弹窗
        val dialog = MessageDialog.newInstance(
            title = "余额不足",
            message = message,
            confirmText = "确认",
            cancelText = "取消",
            showCancel = true,
            onConfirm = {
                // 跳转到购买页面
                val intent = Intent(this, VipPurchaseActivity::class.java)
                startActivity(intent)
            },
            onCancel = {
                // 同样跳转到购买页面
                val intent = Intent(this, VipPurchaseActivity::class.java)
                startActivity(intent)
            }
        )
        // Same non-cancelable dialog as at start, and both buttons again lead to the purchase
        // screen.
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "InsufficientBalanceDialog")
    }
    
    /**
     * 停止会话
     */
    private fun stopSession() {
        // 停止录音
        recordingManager?.stopRecording()
        
        // Order of teardown: recorder, temp file, heartbeat, end-billing request for the current
        // sessionId, disconnect, idle look, then sessionId is cleared. A repeated call, such as
        // the one from the disconnect callback, finds sessionId null and sends no second end
        // request.
        println("对话翻译：录音已停止")
        
        // 删除临时录音文件
        recordingManager?.getRecordingFile()?.let { file ->
            if (file.exists()) {
                // The recorder has been stopped first so the file is closed before deletion. Only
                // exceptions are caught; a false return from delete is not checked.
                try {
                    file.delete()
                    println("对话翻译：已删除临时录音文件")
                } catch (e: Exception) {
                    println("对话翻译：删除临时录音文件失败: ${e.message}")
                }
            }
        }
        
        // 停止心跳
        stopBillingHeartbeat()
        
        // 调用结束计费API
        sessionId?.let { sid ->
            callEndBillingAPI(sid) { result ->
                result.onSuccess {
                    // Ending billing is fire-and-forget: success or failure is only logged and the
                    // UI does not wait for it. sid was captured before sessionId is cleared.
                    println("✅ 计费结束成功")
                }.onFailure { error ->
                    println("❌ 计费结束失败: ${error.message}")
                }
            }
        }
        
        // 断开翻译连接
        conversationTranslationManager?.disconnect()
        
        // 更新UI状态
        applyIdleAppearance(false)
        
        // 清理会话信息
        sessionId = null
    }
    
    /**
     * 应用录音状态外观
     */
    private fun applyRecordingAppearance() {
        // isRecording is set here, on connect, not when the button is tapped. This also ends the
        // idle loop, since each tick returns once it sees isRecording.
        isRecording = true
        startStopButton.isEnabled = true
        startStopButton.setImageResource(R.drawable.stop_fill)
        startStopButton.imageTintList = ContextCompat.getColorStateList(this, R.color.red)
        startStopButton.background = ContextCompat.getDrawable(this, R.drawable.button_stop_background)
        statusLabel.text = "正在翻译中"
        // stopButtonSize = 80
        val layoutParams = startStopButton.layoutParams as FrameLayout.LayoutParams
        // The stop button is 80 dp, 10 dp smaller than the idle mic. At density 2.75 that is 220
        // px, against 247 px in idle.
        val buttonSize = (80 * resources.displayMetrics.density).toInt()
        layoutParams.height = buttonSize
        layoutParams.width = buttonSize
        startStopButton.layoutParams = layoutParams
        
        // 停止旋转动画
        stopRotationAnimation()
        
        // 重置旋转角度
        currentRotationAngle = 0.0f
        
        // 更新渐变层位置（延迟到view layout完成后）
        centerButtonContainer.post {
            // Posted so the container and root layout are measured with the new button size before
            // the gradients move to their fixed recording positions.
            updateGradientLayerFrame()
        }
        
        // 显示普通渐变
        blueGradientView.visibility = View.VISIBLE
        greenGradientView.visibility = View.VISIBLE
    }
    
    /**
     * 应用空闲状态外观
     */
    private fun applyIdleAppearance(shouldClearMessages: Boolean) {
        // Every failure path and stopSession come through here, which is what enables the button
        // again after startSession disabled it.
        isRecording = false
        startStopButton.isEnabled = true
        
        // 停止旋转动画
        stopRotationAnimation()
        
        // Dropping the streaming id means a late partial result after a stop creates a new message
        // instead of editing the previous one.
        activeStreamingMessageId = null
        startStopButton.setImageResource(R.drawable.mic_fill)
        startStopButton.imageTintList = ContextCompat.getColorStateList(this, R.color.white)
        startStopButton.background = ContextCompat.getDrawable(this, android.R.color.transparent)
        statusLabel.text = "点击开始"
        // idleButtonSize = 90
        val layoutParams = startStopButton.layoutParams as FrameLayout.LayoutParams
        // 90 dp, the same value as circleDiameter in the idle branch of updateGradientLayerFrame.
        val buttonSize = (90 * resources.displayMetrics.density).toInt()
        layoutParams.height = buttonSize
        layoutParams.width = buttonSize
        startStopButton.layoutParams = layoutParams
        // The callers shown here pass false, which keeps the conversation on screen after a stop.
        if (shouldClearMessages) {
            clearMessages()
        }
        
        // idle状态也启动渐变动画
        startRotationAnimation()
    }
    
    /**
     * 启动旋转动画（仅在非录音状态下运行）
     * 使用主线程 Handler 约每16ms更新一次
     */
    private fun startRotationAnimation() {
        // Cancels any running loop first, so repeated starts (setupUI post, onResume,
        // applyIdleAppearance) leave one loop at one speed.
        stopRotationAnimation()
        
        rotationHandler = Handler(Looper.getMainLooper())
        
        rotationRunnable = object : Runnable {
            override fun run() {
                // Two exits: recording started, or stopRotationAnimation set the handler to null.
                // A tick that was already dequeued then stops without posting itself again.
                if (isRecording || rotationHandler == null) {
                    return
                }
                
                // 每帧角度增加 2 弧度/秒 × 0.016 秒
                currentRotationAngle += 2.0f * 0.016f
                // At 0.032 rad per 16 ms tick the blue gradient turns about 2 rad/s, so one orbit
                // takes about 3.1 s. After 100 ticks the angle is 3.2 rad.
                updateGradientLayerFrame()
                
                // Reposts itself, so the loop lasts until one of the exits above is taken.
                rotationHandler?.postDelayed(this, 16L)
            }
        }
        
        // 立即执行一次
        rotationHandler?.post(rotationRunnable!!)
    }
    
    /**
     * 停止旋转动画
     */
    private fun stopRotationAnimation() {
        // Removes the pending tick, then nulls both fields so startRotationAnimation builds fresh
        // ones.
        if (rotationRunnable != null) {
            rotationHandler?.removeCallbacks(rotationRunnable!!)
        }
        rotationHandler = null
        rotationRunnable = null
    }
    
    /**
     * 更新渐变层位置
     */
    private fun updateGradientLayerFrame() {
        // Window coordinates of the container and of rootLayout are subtracted to get the
        // container centre in rootLayout's frame. The gradient margins are computed in that frame.
        val centerLocation = IntArray(2)
        centerButtonContainer.getLocationInWindow(centerLocation)
        
        // 获取根布局的位置（rootLayout是Activity的根布局）
        val rootLocation = IntArray(2)
        findViewById<View>(R.id.rootLayout).getLocationInWindow(rootLocation)
        
        // 计算中心按钮容器中心相对于根布局的位置
        val containerCenterX = (centerLocation[0] - rootLocation[0]) + centerButtonContainer.width / 2f
        val containerCenterY = (centerLocation[1] - rootLocation[1]) + centerButtonContainer.height / 2f
        
        // Recording places the two gradients at fixed positions around the middle of the layout.
        // Idle moves them on small orbits around the button, using currentRotationAngle.
        if (isRecording) {
            // Recording模式：两个渐变以布局中心为基准，固定大小
            val rootLayout = findViewById<View>(R.id.rootLayout)
            
            // 获取根布局的尺寸（相对于根布局坐标系）
            var layoutWidth = rootLayout.width.toFloat()
            var layoutHeight = rootLayout.height.toFloat()
            
            // 如果根布局尺寸为0，使用屏幕尺寸
            if (layoutWidth <= 0f) {
                // Before the first measure, rootLayout reports 0, so the display size is used
                // instead and the first frame is not placed at the origin.
                layoutWidth = resources.displayMetrics.widthPixels.toFloat()
            }
            if (layoutHeight <= 0f) {
                layoutHeight = resources.displayMetrics.heightPixels.toFloat()
            }
            
            // 布局中心（相对于根布局坐标系）
            val centerX = layoutWidth / 2f
            val centerY = layoutHeight / 2f
            
            // 渐变尺寸（足够大以覆盖布局高度）
            val minDimension = minOf(layoutWidth, layoutHeight)
            // Example at 1080×2340: size = 1.4 × 1080 = 1512 and the centre is (540,1170). The
            // blue left margin is 540 − 756 = −216 and its top is 1170, so it covers the lower
            // half.
            val gradientSize = minDimension * 1.4f
            
            Log.d("GradientPosition", "=== 渐变位置计算 ===")
            Log.d("GradientPosition", "layoutWidth: $layoutWidth, layoutHeight: $layoutHeight")
            Log.d("GradientPosition", "gradientSize: $gradientSize")
            Log.d("GradientPosition", "centerX: $centerX, centerY: $centerY")
            
            // 蓝色渐变：水平居中，顶部位于布局中心
            val blueGradientX = centerX - gradientSize / 2f
            // The blue gradient's top edge sits on the layout's vertical centre, not its middle.
            val blueGradientY = centerY
            
            Log.d("GradientPosition", "蓝色渐变计算: leftMargin=$blueGradientX, topMargin=$blueGradientY")
            
            // 使用 layoutParams 设置固定尺寸和绝对位置
            val blueParams = blueGradientView.layoutParams as FrameLayout.LayoutParams
            blueParams.width = gradientSize.toInt()
            blueParams.height = gradientSize.toInt()
            blueParams.leftMargin = blueGradientX.toInt()
            blueParams.topMargin = blueGradientY.toInt()
            blueParams.gravity = android.view.Gravity.NO_GRAVITY
            blueGradientView.layoutParams = blueParams
            Log.d("GradientPosition", "蓝色渐变实际: left=${blueParams.leftMargin}, top=${blueParams.topMargin}, width=${blueParams.width}, height=${blueParams.height}")
            
            // 绿色渐变：紧贴在蓝色渐变上方
            val greenGradientX = blueGradientX
            // The green gradient is one full size above the blue. In the 1080×2340 example its top
            // is 1170 − 1512 = −342 and its bottom edge meets the blue at y = 1170.
            val greenGradientY = blueGradientY - gradientSize * 1.0f
            
            Log.d("GradientPosition", "绿色渐变计算: leftMargin=$greenGradientX, topMargin=$greenGradientY")
            
            // 使用 layoutParams 设置固定尺寸和绝对位置
            val greenParams = greenGradientView.layoutParams as FrameLayout.LayoutParams
            greenParams.width = gradientSize.toInt()
            greenParams.height = gradientSize.toInt()
            greenParams.leftMargin = greenGradientX.toInt()
            greenParams.topMargin = greenGradientY.toInt()
            greenParams.gravity = android.view.Gravity.NO_GRAVITY
            greenGradientView.layoutParams = greenParams
            Log.d("GradientPosition", "绿色渐变实际: left=${greenParams.leftMargin}, top=${greenParams.topMargin}, width=${greenParams.width}, height=${greenParams.height}")
            
            // 触发重新布局
            blueGradientView.requestLayout()
            greenGradientView.requestLayout()
        } else {
            // Idle模式：两个渐变绕着中心按钮旋转
            val circleDiameter = 90 * resources.displayMetrics.density
            // Both circles are 90 dp and move on a 12 dp orbit. At density 3 the orbit is 36 px,
            // so at angle 0 the blue centre is offset (36, 0) from the container centre.
            val orbitRadius = 12 * resources.displayMetrics.density
            
            // 蓝色渐变位置
            val blueOffsetX = (orbitRadius * cos(currentRotationAngle.toDouble())).toFloat()
            // Subtracting half the size turns the circle's centre into the top-left margin.
            val blueOffsetY = (orbitRadius * sin(currentRotationAngle.toDouble())).toFloat()
            val blueGradientSize = circleDiameter
            val blueGradientX = containerCenterX + blueOffsetX - blueGradientSize / 2f
            val blueGradientY = containerCenterY + blueOffsetY - blueGradientSize / 2f
            
            // 使用 layoutParams 设置固定尺寸和绝对位置
            val blueParams = blueGradientView.layoutParams as FrameLayout.LayoutParams
            blueParams.width = blueGradientSize.toInt()
            blueParams.height = blueGradientSize.toInt()
            blueParams.leftMargin = blueGradientX.toInt()
            blueParams.topMargin = blueGradientY.toInt()
            blueParams.gravity = android.view.Gravity.NO_GRAVITY
            blueGradientView.layoutParams = blueParams
            
            // 绿色渐变位置（反向旋转）
            val greenAngle = -currentRotationAngle * 1.5f
            // The green angle is −1.5 × the blue angle: opposite direction, 1.5 × speed. At blue
            // angle π/2 (offset (0,36)) the green angle is −3π/4, so its offset is about (−25.5,
            // −25.5).
            val greenOffsetX = (orbitRadius * cos(greenAngle.toDouble())).toFloat()
            val greenOffsetY = (orbitRadius * sin(greenAngle.toDouble())).toFloat()
            val greenGradientSize = circleDiameter
            val greenGradientX = containerCenterX + greenOffsetX - greenGradientSize / 2f
            val greenGradientY = containerCenterY + greenOffsetY - greenGradientSize / 2f
            
            // 使用 layoutParams 设置固定尺寸和绝对位置
            val greenParams = greenGradientView.layoutParams as FrameLayout.LayoutParams
            greenParams.width = greenGradientSize.toInt()
            greenParams.height = greenGradientSize.toInt()
            greenParams.leftMargin = greenGradientX.toInt()
            greenParams.topMargin = greenGradientY.toInt()
            greenParams.gravity = android.view.Gravity.NO_GRAVITY
            greenGradientView.layoutParams = greenParams
        }
    }
    
    /**
     * 添加示例数据：6条示例消息
     * 使用用户缓存的语言：source=源语言，target=目标语言
     */
    private fun addSampleData() {
        // 使用用户缓存的语言，如果没有缓存则使用默认值
        val sourceLang = currentSourceLanguage?.code ?: "zh-CN"
        // Uses the same code fallbacks as elsewhere, so the sample messages fall into the vertical
        // lists by the rules in reloadMessages.
        val targetLang = currentTargetLanguage?.code ?: "en-US"
        
        // Six messages that alternate direction, with timestamps 30 s down to 5 s before now.
        // Messages 1, 3, 5 and 6 go from source to target, and 2 and 4 go the other way.
        val sampleMessages = listOf(
            ConversationMessage(
                id = "sample_1",
                sourceText = "你好，很高兴见到你",
                targetText = "Hello, nice to meet you",
                sourceLanguageCode = sourceLang,
                targetLanguageCode = targetLang,
                timestamp = Date(System.currentTimeMillis() - 30000)
            ),
            ConversationMessage(
                id = "sample_2",
                sourceText = "Hello, how are you?",
                targetText = "你好，你好吗？",
                sourceLanguageCode = targetLang,
                targetLanguageCode = sourceLang,
                timestamp = Date(System.currentTimeMillis() - 25000)
            ),
            ConversationMessage(
                id = "sample_3",
                sourceText = "今天天气真不错",
                targetText = "The weather is really nice today",
                sourceLanguageCode = sourceLang,
                targetLanguageCode = targetLang,
                timestamp = Date(System.currentTimeMillis() - 20000)
            ),
            ConversationMessage(
                id = "sample_4",
                sourceText = "I'm fine, thank you",
                targetText = "我很好，谢谢",
                sourceLanguageCode = targetLang,
                targetLanguageCode = sourceLang,
                timestamp = Date(System.currentTimeMillis() - 15000)
            ),
            ConversationMessage(
                id = "sample_5",
                sourceText = "你想去哪里？",
                targetText = "Where would you like to go?",
                sourceLanguageCode = sourceLang,
                targetLanguageCode = targetLang,
                timestamp = Date(System.currentTimeMillis() - 10000)
            ),
            ConversationMessage(
                id = "sample_6",
                sourceText = "我建议去公园散步",
                targetText = "I suggest going for a walk in the park",
                sourceLanguageCode = sourceLang,
                targetLanguageCode = targetLang,
                timestamp = Date(System.currentTimeMillis() - 5000)
            )
        )
        
        // 添加示例消息到统一数据源
        conversationMessages.addAll(sampleMessages)
        // The samples are only added to conversationMessages. reloadMessages shows them in
        // HORIZONTAL mode and sorts them into the two lists in VERTICAL mode.
        reloadMessages()
    }
    
    /**
     * 清空所有消息
     */
    private fun clearMessages() {
        // 清空所有数据
        conversationMessages.clear()
        // All three lists are cleared together, so no vertical list keeps a message that
        // conversationMessages has dropped.
        sourceMessages.clear()
        targetMessages.clear()
        
        // 通知适配器数据已更新
        horizontalAdapter?.notifyDataSetChanged()
        sourceAdapter?.notifyDataSetChanged()
        targetAdapter?.notifyDataSetChanged()
    }
    
    /**
     * 重新加载消息
     */
    private fun reloadMessages() {
        // Called from setup before the adapters exist, for example from updateLayoutMode inside
        // setupUI, so it must do nothing until all three are set.
        if (horizontalAdapter == null || sourceAdapter == null || targetAdapter == null) {
            return
        }
        
        when (currentLayoutMode) {
            // The pair adapter holds the conversationMessages list itself, so a notify is enough
            // and nothing is copied.
            LayoutMode.HORIZONTAL -> {
                // 左右布局：直接使用统一的数据
                // ConversationPairAdapter 根据 currentSourceLanguage?.code 来区分左右显示
                horizontalAdapter?.notifyDataSetChanged()
            }
            LayoutMode.VERTICAL -> {
                // 上下布局：根据语言 code 分配到不同区域
                sourceMessages.clear()
                // Both lists are rebuilt from conversationMessages, so the split always follows
                // the current language pair.
                targetMessages.clear()
                
                // 获取用户缓存的语言 code（作为标准）
                val sourceLangCode = currentSourceLanguage?.code ?: "zh-CN"
                val targetLangCode = currentTargetLanguage?.code ?: "en-US" // 默认使用 en-US
                
                // targetLangCode 用于上面区域：源语言消息点击后翻译成目标语言（targetLangCode）
                // sourceLangCode 用于下面区域：目标语言消息点击后翻译成源语言（sourceLangCode）
                println("🔄 切换到上下布局 - 源语言code: $sourceLangCode, 目标语言code: $targetLangCode")
                println("📊 总消息数: ${conversationMessages.size}")
                
                // 按语言code分配到上下两个区域，一条消息可能同时出现在两个区域
                for (message in conversationMessages) {
                    // Example with source zh-CN and target en-US: zh-CN→en-US is in both lists;
                    // en-US→zh-CN is also in both; zh-CN→ja only in the bottom list; ja→fr in
                    // neither, so it is hidden in VERTICAL mode.
                    val isTargetLang = message.sourceLanguageCode == targetLangCode || 
                                      message.targetLanguageCode == targetLangCode
                    val isSourceLang = message.sourceLanguageCode == sourceLangCode || 
                                      message.targetLanguageCode == sourceLangCode
                    
                    // The top list (sourceMessages) takes every message that involves the target
                    // code.
                    if (isTargetLang) {
                        // 上面区域：显示目标语言消息
                        sourceMessages.add(message)
                        println("  ✅ 添加到上面区域: sourceLang=${message.sourceLanguageCode}, targetLang=${message.targetLanguageCode}, text=${message.sourceText.take(20)}...")
                    }
                    
                    // The bottom list (targetMessages) takes every message that involves the
                    // source code.
                    if (isSourceLang) {
                        // 下面区域：显示源语言消息
                        targetMessages.add(message)
                        println("  ✅ 添加到下面区域: sourceLang=${message.sourceLanguageCode}, targetLang=${message.targetLanguageCode}, text=${message.sourceText.take(20)}...")
                    }
                }
                
                println("📊 分配结果 - 上面区域消息数: ${sourceMessages.size}, 下面区域消息数: ${targetMessages.size}")
                
                // 每次切换时重新创建 adapter
                // 上面区域显示目标语言消息，点击后翻译成目标语言（targetLangCode）
                sourceAdapter = ConversationTextAdapter(sourceMessages, targetLangCode)
                // New adapters are made on every rebuild, with crossed codes as in
                // setupRecyclerViews. The LayoutManager is only created when missing, because the
                // one from setupRecyclerViews is kept.
                if (verticalSourceRecyclerView.layoutManager == null) {
                    verticalSourceRecyclerView.layoutManager = LinearLayoutManager(this)
                }
                verticalSourceRecyclerView.adapter = sourceAdapter
                println("  ✅ 上面区域 adapter 已设置 - messages.size: ${sourceMessages.size}, adapter.getItemCount(): ${sourceAdapter?.itemCount}")
                
                // 下面区域显示源语言消息，点击后翻译成源语言（sourceLangCode）
                targetAdapter = ConversationTextAdapter(targetMessages, sourceLangCode)
                if (verticalTargetRecyclerView.layoutManager == null) {
                    verticalTargetRecyclerView.layoutManager = LinearLayoutManager(this)
                }
                verticalTargetRecyclerView.adapter = targetAdapter
                println("  ✅ 下面区域 adapter 已设置 - messages.size: ${targetMessages.size}, adapter.getItemCount(): ${targetAdapter?.itemCount}")
                
                // 强制刷新 RecyclerView
                sourceAdapter?.notifyDataSetChanged()
                // The fresh adapters are notified after being attached, so the lists refresh even
                // if the RecyclerView has already laid out.
                targetAdapter?.notifyDataSetChanged()
                
                // 布局完成后请求重新布局并输出状态
                verticalContainerView.post {
                    // These posts run after the current layout pass. They request another layout
                    // and log the sizes; they do not change any data.
                    verticalContainerView.requestLayout()
                    println("  📊 verticalContainerView - 请求布局后 visibility: ${verticalContainerView.visibility}, height: ${verticalContainerView.height}")
                }
                verticalSourceRecyclerView.post {
                    verticalSourceRecyclerView.requestLayout()
                    println("  📊 上面区域 - 请求布局后 height: ${verticalSourceRecyclerView.height}, visibility: ${verticalSourceRecyclerView.visibility}, adapter: ${verticalSourceRecyclerView.adapter != null}")
                }
                verticalTargetRecyclerView.post {
                    verticalTargetRecyclerView.requestLayout()
                    println("  📊 下面区域 - 请求布局后 height: ${verticalTargetRecyclerView.height}, visibility: ${verticalTargetRecyclerView.visibility}, adapter: ${verticalTargetRecyclerView.adapter != null}")
                }
                
                println("✅ 上下布局 adapter 已重新创建并设置")
            }
        }
    }
    
    // ==================== 权限处理 (PERMISSION) ====================
    
    /**
     * 显示退出确认
     */
    private fun showExitConfirmation() {
        // Shown only while recording (see backButton). Cancel leaves the session running.
        AlertDialog.Builder(this)
            .setTitle("确认退出")
            .setMessage("当前正在进行对话翻译，确定要停止并退出吗？")
            .setPositiveButton("退出") { _, _ ->
                stopSession()
                // stopSession runs first, so the end-billing request is sent before the Activity
                // closes.
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            AUDIO_PERMISSION_REQUEST_CODE -> {
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSession()
                } else {
                    Toast.makeText(this, "需要录音权限才能使用对话翻译", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // On the not-logged-in path no views were bound and no managers made, so teardown is
        // skipped entirely.
        if (!::startStopButton.isInitialized) return
        // stopSession already ends the recorder, heartbeat, billing and connection. The calls
        // after it repeat parts of that and add cleanup() and clearing the keep-screen-on flag.
        stopSession()
        stopRotationAnimation()
        conversationTranslationManager?.disconnect()
        conversationTranslationManager?.cleanup()
        stopBillingHeartbeat()
        recordingManager?.stopRecording()
        // 移除屏幕常亮标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    // ==================== ConversationTranslationManagerDelegate ====================
    
    override fun conversationTranslationManagerDidConnect() {
        // Order: recording look (isRecording true), heartbeat, then the recorder. Audio only flows
        // once the service is connected.
        runOnUiThread {
            statusLabel.text = "正在翻译中"
            applyRecordingAppearance()
            // 连接成功后启动心跳
            startBillingHeartbeat()
            
            // 启动录音，开始发送音频数据到翻译服务
            // 使用临时 recordId，关闭录音时删除临时文件
            recordingManager?.setRecordId("conversation_temp_${System.currentTimeMillis()}")
            recordingManager?.startRecording()
            println("对话翻译：录音已启动，开始发送音频数据到翻译服务")
        }
    }
    
    override fun conversationTranslationManagerDidFailToConnect(error: Throwable) {
        runOnUiThread {
            // A failed handshake or a dropped connection ends the session as the stop button does,
            // so billing started for it is ended and the recorder stops.
            stopSession()
            // stopSession also restores the idle look, which enables the start button again after
            // startSession disabled it.
            Toast.makeText(this, "连接失败: ${error.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * A disconnect, the user's or the server's, ends the session as the stop button does
     * (recorder, heartbeats, billing). It does not clear messages. After the user's stop the
     * session is already ended and this only resets the UI again.
     */
    override fun conversationTranslationManagerDidDisconnect() {
        runOnUiThread {
            // 停止录音、心跳并结束计费，断开连接不清空数据
            stopSession()
        }
    }
    
    override fun conversationTranslationManagerDidSendData(dataSize: Int) {
    }
    
    override fun conversationTranslationManagerDidFailToSendData(error: Throwable) {
        println("对话翻译：数据发送失败 - ${error.message}")
    }
    
    override fun conversationTranslationManagerDidReceiveTranslation(result: ConversationTranslationResult) {
        // Called on whatever thread the manager uses. processConversationResult trims the text
        // there and does all list and view work inside runOnUiThread.
        processConversationResult(result)
    }
    
    override fun conversationTranslationManagerDidReceiveError() {
        // 静默记录错误，不显示Toast
        println("对话翻译：收到错误消息")
    }
    
    /**
     * 处理对话翻译结果
     */
    private fun processConversationResult(result: ConversationTranslationResult) {
        val transcript = result.originalText.trim()
        val translation = result.translatedText.trim()
        
        // A result that is blank on both sides is dropped before anything else. It neither creates
        // a row nor ends streaming, even when it is final.
        if (transcript.isEmpty() && translation.isEmpty()) {
            return
        }
        
        runOnUiThread {
            // 优先使用识别结果中的语言代码，否则使用当前设置的语言
            val sourceLanguageCode = result.sourceLanguage.takeIf { it.isNotEmpty() } 
                ?: currentSourceLanguage?.code ?: "zh-CN"
            // The codes in the result win. An empty string falls back to the current language,
            // then to "zh-CN" or "en-US". This lets a reply in either direction be labelled
            // correctly.
            val targetLanguageCode = result.translatedLanguage.takeIf { it.isNotEmpty() } 
                ?: currentTargetLanguage?.code ?: "en-US"
            
            // 有正在流式更新的消息时，刷新该条目
            if (activeStreamingMessageId != null) {
                // The message is found by id, not by index. If it is gone, for example after the
                // lists were cleared, the result falls through and starts a new message.
                val existingIndex = conversationMessages.indexOfFirst { it.id == activeStreamingMessageId }
                if (existingIndex >= 0) {
                    // 更新现有消息
                    val existingMessage = conversationMessages[existingIndex]
                    // The same object is edited in place, so it keeps its position and every list
                    // that holds it sees the new text. Example: partial "你" creates M; partial
                    // "你好" updates M; final "你好吗" updates M and ends streaming.
                    existingMessage.sourceText = transcript
                    existingMessage.targetText = translation
                    existingMessage.sourceLanguageCode = sourceLanguageCode
                    existingMessage.targetLanguageCode = targetLanguageCode
                    updateMessageInView(existingMessage)
                    
                    // 根据isFinal来决定是否清空activeStreamingMessageId
                    if (result.isFinal) {
                        // 如果isFinal为true，清空activeStreamingMessageId
                        activeStreamingMessageId = null
                    }
                    // 如果isFinal为false，保持activeStreamingMessageId不变（继续流式更新）
                    return@runOnUiThread
                }
            }
            
            // 如果没有activeStreamingMessageId或找不到对应的消息，创建新消息
            val newMessage = ConversationMessage(
                id = UUID.randomUUID().toString(),
                sourceText = transcript,
                targetText = translation,
                sourceLanguageCode = sourceLanguageCode,
                targetLanguageCode = targetLanguageCode,
                timestamp = Date()
            )
            // The message is added to conversationMessages before addMessageToView, because the
            // horizontal path looks up its index there.
            conversationMessages.add(newMessage)
            addMessageToView(newMessage)
            
            // 根据isFinal来决定设置activeStreamingMessageId
            if (result.isFinal) {
                // 如果isFinal为true，清空activeStreamingMessageId
                activeStreamingMessageId = null
            } else {
                // 如果isFinal为false，设置activeStreamingMessageId（开始流式更新）
                activeStreamingMessageId = newMessage.id
            }
        }
    }
    
    /**
     * 添加消息到视图
     */
    private fun addMessageToView(message: ConversationMessage) {
        // In HORIZONTAL mode the vertical lists are not touched. They catch up through
        // reloadMessages when the mode switches.
        when (currentLayoutMode) {
            LayoutMode.HORIZONTAL -> {
                addMessageToHorizontalLayout(message)
            }
            LayoutMode.VERTICAL -> {
                addMessageToVerticalLayout(message)
            }
        }
    }
    
    /**
     * 更新视图中的消息
     */
    private fun updateMessageInView(message: ConversationMessage) {
        when (currentLayoutMode) {
            LayoutMode.HORIZONTAL -> {
                updateMessageInHorizontalLayout(message)
            }
            LayoutMode.VERTICAL -> {
                updateMessageInVerticalLayout(message)
            }
        }
    }
    
    /**
     * 在左右布局中添加消息
     */
    private fun addMessageToHorizontalLayout(message: ConversationMessage) {
        // indexOf finds the first element equal to the message. For a newly appended message this
        // is normally the last index, the one reported as inserted.
        val insertedIndex = conversationMessages.indexOf(message)
        if (insertedIndex >= 0) {
            horizontalAdapter?.notifyItemInserted(insertedIndex)
            // 左右布局：只有在自动滚动开关打开时才滚动到底部
            if (isHorizontalAutoScrollEnabled) {
                horizontalRecyclerView.post {
                    // Posted, so the scroll happens after the inserted row has been laid out. The
                    // target is computed when the post runs.
                    horizontalRecyclerView.smoothScrollToPosition(conversationMessages.size - 1)
                }
            }
        }
    }
    
    /**
     * 更新左右布局中的消息（流式更新）
     */
    private fun updateMessageInHorizontalLayout(message: ConversationMessage) {
        val index = conversationMessages.indexOf(message)
        if (index >= 0) {
            horizontalAdapter?.notifyItemChanged(index)
            // 左右布局：只有在自动滚动开关打开时才滚动到底部
            if (isHorizontalAutoScrollEnabled && index == conversationMessages.size - 1) {
                // A streaming update scrolls only when the updated row is last, so editing an
                // older row does not pull the view down.
                horizontalRecyclerView.post {
                    horizontalRecyclerView.smoothScrollToPosition(index)
                }
            }
        }
    }
    
    /**
     * 在上下布局中添加消息
     */
    private fun addMessageToVerticalLayout(message: ConversationMessage) {
        // Uses the same classification as reloadMessages, so a live message lands where a rebuild
        // would put it.
        val sourceLangCode = currentSourceLanguage?.code ?: "zh-CN"
        val targetLangCode = currentTargetLanguage?.code ?: "en-US"
        
        // 同时添加到两个数组，而不是互斥
        // 目标语言消息显示在上面区域（sourceAdapter），并在上面区域新消息添加到底部
        val isTargetLang = message.sourceLanguageCode == targetLangCode || 
                          message.targetLanguageCode == targetLangCode
        
        // contains() keeps a message from being added twice to the same area. lastPosition is
        // the old last index, taken before the add. Example: with 3 rows, row 2 is re-bound and
        // row 3 is inserted.
        if (isTargetLang && !sourceMessages.contains(message)) {
            val lastPosition = if (sourceMessages.isNotEmpty()) sourceMessages.size - 1 else -1
            sourceMessages.add(message)
            val newPosition = sourceMessages.size - 1
            
            // 通知上一个cell刷新
            if (lastPosition >= 0) {
                sourceAdapter?.notifyItemChanged(lastPosition)
            }
            
            sourceAdapter?.notifyItemInserted(newPosition)
            // 只有在自动滚动开关打开时才滚动到底部
            if (isSourceAutoScrollEnabled) {
                verticalSourceRecyclerView.post {
                    verticalSourceRecyclerView.smoothScrollToPosition(newPosition)
                }
            }
        }
        
        // 源语言消息显示在下面区域（targetAdapter），并在下面区域新消息添加到底部
        val isSourceLang = message.sourceLanguageCode == sourceLangCode || 
                          message.targetLanguageCode == sourceLangCode
        
        if (isSourceLang && !targetMessages.contains(message)) {
            // Same steps as the top list: the previous last row is re-bound and the new row is
            // inserted at the end.
            val lastPosition = if (targetMessages.isNotEmpty()) targetMessages.size - 1 else -1
            targetMessages.add(message)
            val newPosition = targetMessages.size - 1
            
            // 通知上一个cell刷新
            if (lastPosition >= 0) {
                targetAdapter?.notifyItemChanged(lastPosition)
            }
            
            targetAdapter?.notifyItemInserted(newPosition)
            // 只有在自动滚动开关打开时才滚动到底部
            if (isTargetAutoScrollEnabled) {
                verticalTargetRecyclerView.post {
                    verticalTargetRecyclerView.smoothScrollToPosition(newPosition)
                }
            }
        }
    }
    
    /**
     * 更新上下布局中的消息（流式更新）
     */
    private fun updateMessageInVerticalLayout(message: ConversationMessage) {
        // The message is not reclassified here. If a streaming update changes its language codes,
        // it stays in the lists it joined until reloadMessages runs.
        val sourceIndex = sourceMessages.indexOf(message)
        if (sourceIndex >= 0) {
            sourceAdapter?.notifyItemChanged(sourceIndex)
            // 只有在自动滚动开关打开时才滚动到底部
            if (isSourceAutoScrollEnabled && sourceIndex == sourceMessages.size - 1) {
                verticalSourceRecyclerView.post {
                    verticalSourceRecyclerView.smoothScrollToPosition(sourceIndex)
                }
            }
        }
        // Checked on its own, because one message can sit in both the top and bottom lists and
        // both need to be notified.
        val targetIndex = targetMessages.indexOf(message)
        if (targetIndex >= 0) {
            targetAdapter?.notifyItemChanged(targetIndex)
            // 只有在自动滚动开关打开时才滚动到底部
            if (isTargetAutoScrollEnabled && targetIndex == targetMessages.size - 1) {
                verticalTargetRecyclerView.post {
                    verticalTargetRecyclerView.smoothScrollToPosition(targetIndex)
                }
            }
        }
    }
}
