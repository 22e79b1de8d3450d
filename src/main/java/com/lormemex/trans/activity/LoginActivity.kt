/*
 * Runs the sign-in screen and returns the outcome to its caller through setResult: RESULT_OK with
 * login_success, username and, for server logins, token and user_id extras, or RESULT_CANCELED on
 * back. A LoginMode value picks phone or email, with a code or a password, and
 * updateUIForCurrentMode redraws fields and labels from it after every change. Code login, WeChat
 * and Google each build a device-info request for ApiService, then on a 200 response save the
 * token through UserManager and finish. A WeChat code can arrive three ways (local broadcast, the
 * wechat_code extra checked in onCreate, or onNewIntent), and isProcessingWechatLogin makes sure
 * only one of them is sent. isProcessingGoogleLogin guards the Google flow in the same way.
 * setupUI must run before any method that touches the lateinit views.
 */
package com.lormemex.trans.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.lormemex.trans.BuildConfig
import com.lormemex.trans.R
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.model.CodeLoginRequest
import com.lormemex.trans.api.model.GoogleLoginRequest
import com.lormemex.trans.api.model.WechatLoginRequest
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.manager.WeChatManager
import com.lormemex.trans.utils.DeviceInfoUtils
import com.lormemex.trans.utils.WebViewUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.launch

/**
 * Login Activity
 */
class LoginActivity : AppCompatActivity() {
    
    // UI Components
    private lateinit var backButton: ImageView
    private lateinit var guestLoginButton: TextView
    private lateinit var titleLabel: TextView
    private lateinit var subtitleLabel: TextView
    private lateinit var phoneField: LinearLayout
    private lateinit var emailField: LinearLayout
    private lateinit var codeField: LinearLayout
    private lateinit var passwordField: LinearLayout
    private lateinit var phoneEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var codeEditText: EditText
    private lateinit var passwordEditText: EditText
    /**
     * Declared internal rather than private so other classes in the module can change its enabled
     * state and text. startCountdown also reads it.
     */
    internal lateinit var sendCodeButton: Button
    private lateinit var passwordLoginButton: TextView
    private lateinit var loginButton: Button
    private lateinit var agreementCheckBox: CheckBox
    private lateinit var agreementLabel: TextView
    private lateinit var thirdPartyStack: LinearLayout
    private lateinit var emailLoginButton: FrameLayout
    private lateinit var phoneLoginButton: FrameLayout
    private lateinit var appleLoginButton: FrameLayout
    private lateinit var wechatLoginButton: FrameLayout
    private lateinit var googleLoginButton: FrameLayout
    
    // State
    private var currentLoginMode = LoginMode.EMAIL_CODE
    /**
     * Shared ApiService instance, internal so classes outside this activity in the module can use
     * the same client.
     */
    internal val apiService = ApiService.getInstance()
    /**
     * Lazy because `this` is passed as a Context and the manager should not be built before the
     * activity exists. It is first used when a login succeeds.
     */
    private val userManager by lazy { UserManager.getInstance(this) }
    /**
     * Set to true only in handleWechatLoginCode, and cleared only when that call's request
     * returns, whether it succeeds or fails. The receiver, the delayed onCreate check and
     * onNewIntent all read it before calling, so a code that arrives twice is sent once.
     */
    private var isProcessingWechatLogin = false // 防止重复处理微信登录回调
    /**
     * Set to true only after performGoogleLogin passes its checks. Every failure branch in the
     * launcher callback, handleGoogleSignInResult and handleGoogleLoginToken clears it. Only a
     * non-null server auth code keeps it set until the backend answers.
     */
    private var isProcessingGoogleLogin = false // 防止重复处理 Google 登录
    
    // 广播接收器：接收微信登录回调
    private val wechatLoginReceiver = object : BroadcastReceiver() {
        // Registered in onCreate through LocalBroadcastManager, so only broadcasts sent inside
        // this app with the exact WECHAT_LOGIN_SUCCESS action reach it. Any other action is only
        // logged.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("LoginActivity", "🔔 广播接收器被触发: action=${intent?.action}, isProcessingWechatLogin=$isProcessingWechatLogin")
            if (intent?.action == "com.lormemex.trans.WECHAT_LOGIN_SUCCESS") {
                // 如果已经在处理中，忽略重复的广播（因为 onCreate 和 onNewIntent 可能都会触发）
                if (isProcessingWechatLogin) {
                    Log.w("LoginActivity", "⚠️ 微信登录已在处理中，忽略广播")
                    return
                }
                // A missing or blank "code" extra is logged and dropped. The in-progress flag is
                // left untouched, so a later valid code can still be handled.
                val code = intent.getStringExtra("code")
                Log.d("LoginActivity", "✅ 收到微信登录 code: $code")
                if (!code.isNullOrBlank()) {
                    Log.d("LoginActivity", "🚀 准备调用 handleWechatLoginCode")
                    handleWechatLoginCode(code)
                } else {
                    Log.e("LoginActivity", "❌ 微信登录 code 为空")
                }
            } else {
                Log.w("LoginActivity", "⚠️ 收到未知广播: action=${intent?.action}")
            }
        }
    }
    
    // Google Sign In
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Registered as a property initializer because an ActivityResultLauncher must be registered
     * before the activity reaches STARTED. Registering it from a click handler would throw.
     */
    private val googleSignInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d("LoginActivity", "📱 Google登录回调 - resultCode: ${result.resultCode}, data: ${result.data != null}")
            // A cancelled or failed sign-in screen can come back with no data Intent. The flag is
            // cleared here, otherwise the Google button would stay locked for the life of the
            // activity.
            if (result.data == null) {
                isProcessingGoogleLogin = false
                Log.e("LoginActivity", "❌ Google登录返回的 Intent 为 null")
                Toast.makeText(this, "登录失败: 未收到登录结果", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            handleGoogleSignInResult(task)
        }
    
    /**
     * setupUI has to come before setupClickListeners and updateUIForCurrentMode, because both use
     * the lateinit views it assigns. The receiver and the delayed WeChat check come last, so the
     * UI is ready when a code is handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        setupStatusBar()
        setupUI()
        setupClickListeners()
        updateUIForCurrentMode()
        
        // Configure Google Sign In
        // 调试信息：输出当前使用的配置
        Log.d("LoginActivity", "🔧 Google Sign-In 配置:")
        Log.d("LoginActivity", "   Client ID: YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
        Log.d("LoginActivity", "   包名: com.lormemex.trans")
        Log.d("LoginActivity", "   SHA-1 (正式): <RELEASE_SHA1_FINGERPRINT>")
        Log.d("LoginActivity", "   ⚠️ 注意: 使用 requestIdToken 时，需要使用 Web Client ID")
        
        // requestServerAuthCode makes the returned account carry a serverAuthCode, which
        // handleGoogleSignInResult forwards to the backend. requestEmail adds the email scope to
        // the sign-in.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com") // Web Client ID，用于后端认证
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        
        // 注册广播接收器
        val filter = IntentFilter("com.lormemex.trans.WECHAT_LOGIN_SUCCESS")
        // Paired with the unregister call in onDestroy. Without it, the receiver would outlive the
        // activity it calls back into.
        LocalBroadcastManager.getInstance(this).registerReceiver(wechatLoginReceiver, filter)
        Log.d("LoginActivity", "📡 已注册微信登录广播接收器（LocalBroadcastManager）")
        
        // 检查是否有Deep Link回调（通过Intent extras传递）
        // 延迟 300ms 后检查 Intent 中的微信 code
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // Runs 300 ms after onCreate on the main looper and reads the launch Intent's
            // wechat_code extra. If a broadcast has already started a login within that window,
            // the flag is set and this path does nothing.
            val wechatCode = intent.getStringExtra("wechat_code")
            Log.d("LoginActivity", "🔍 onCreate 延迟检查 Intent 中的 wechat_code: $wechatCode, isProcessingWechatLogin=$isProcessingWechatLogin")
            if (!wechatCode.isNullOrBlank() && !isProcessingWechatLogin) {
                Log.d("LoginActivity", "📱 从 Intent 获取到微信 code: $wechatCode，准备处理")
                handleWechatLoginCode(wechatCode)
            }
        }, 300)
    }
    
    /**
     * The unregister is wrapped in try/catch, so a failure to remove the receiver is logged and
     * does not interrupt teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 注销广播接收器
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wechatLoginReceiver)
        } catch (e: Exception) {
            Log.e("LoginActivity", "注销广播接收器失败: ${e.message}", e)
        }
    }
    
    /**
     * Runs when an Intent is delivered to this existing instance. setIntent replaces the stored
     * Intent, so any later getIntent reads the new extras instead of the ones from the first
     * launch.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("LoginActivity", "🔄 onNewIntent 被调用, isProcessingWechatLogin=$isProcessingWechatLogin")
        setIntent(intent)
        // 处理 Deep Link 回调
        val wechatCode = intent?.getStringExtra("wechat_code")
        Log.d("LoginActivity", "🔍 onNewIntent 检查 wechat_code: $wechatCode")
        if (!wechatCode.isNullOrBlank() && !isProcessingWechatLogin) {
            Log.d("LoginActivity", "📱 onNewIntent 获取到微信 code: $wechatCode，准备处理")
            handleWechatLoginCode(wechatCode)
        } else if (isProcessingWechatLogin) {
            Log.w("LoginActivity", "⚠️ 微信登录已在处理中，忽略 onNewIntent")
        }
    }
    
    
    private fun setupStatusBar() {
        // Light status-bar appearance switches the status-bar icons to dark, so they stay visible
        // on the white bar color set below.
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = true
        }
        window.statusBarColor = Color.WHITE
    }
    
    /**
     * Only binds views and sets initial visibility. Listeners are added separately in
     * setupClickListeners, which must run afterwards.
     */
    private fun setupUI() {
        // Hide the default action bar / title bar
        supportActionBar?.hide()
        
        // Initialize views
        backButton = findViewById(R.id.backButton)
        Log.d("LoginActivity", "返回按钮初始化: ${backButton != null}")
        guestLoginButton = findViewById(R.id.guestLoginButton)
        titleLabel = findViewById(R.id.titleLabel)
        subtitleLabel = findViewById(R.id.subtitleLabel)
        phoneField = findViewById(R.id.phoneField)
        emailField = findViewById(R.id.emailField)
        codeField = findViewById(R.id.codeField)
        passwordField = findViewById(R.id.passwordField)
        phoneEditText = findViewById(R.id.phoneEditText)
        emailEditText = findViewById(R.id.emailEditText)
        codeEditText = findViewById(R.id.codeEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        sendCodeButton = findViewById(R.id.sendCodeButton)
        passwordLoginButton = findViewById(R.id.passwordLoginButton)
        loginButton = findViewById(R.id.loginButton)
        agreementCheckBox = findViewById(R.id.agreementCheckBox)
        agreementLabel = findViewById(R.id.agreementLabel)
        
        // Third party login buttons
        thirdPartyStack = findViewById(R.id.thirdPartyStack)
        emailLoginButton = findViewById(R.id.emailLoginButton)
        phoneLoginButton = findViewById(R.id.phoneLoginButton)
        appleLoginButton = findViewById(R.id.appleLoginButton)
        wechatLoginButton = findViewById(R.id.wechatLoginButton)
        googleLoginButton = findViewById(R.id.googleLoginButton)

        // The phone and Apple buttons start hidden. updateThirdPartyButtons sets the phone button
        // to GONE again in every mode, so it stays hidden after each redraw.
        phoneLoginButton.visibility = android.view.View.GONE
        appleLoginButton.visibility = android.view.View.GONE
    }
    
    private fun setupClickListeners() {
        Log.d("LoginActivity", "设置点击监听器")
        Log.d("LoginActivity", "返回按钮对象: $backButton")
        // Mirrors onBackPressed: the caller gets RESULT_CANCELED before the activity finishes.
        backButton.setOnClickListener {
            Log.d("LoginActivity", "返回按钮被点击")
            setResult(RESULT_CANCELED)
            finish()
        }
        // Opens ContactActivity on top of this screen. It does not set a result or finish, so the
        // login screen stays on the back stack.
        guestLoginButton.setOnClickListener {
            val intent = Intent(this, ContactActivity::class.java)
            startActivity(intent)
        }
        
        sendCodeButton.setOnClickListener {
            handleSendVerificationCode()
        }
        
        passwordLoginButton.setOnClickListener {
            togglePasswordLogin()
        }
        
        loginButton.setOnClickListener {
            performLogin()
        }
        
        agreementCheckBox.setOnCheckedChangeListener { _, _ ->
        }
        
        // 设置协议CheckBox旁边的文本，包含可点击的链接
        setupAgreementText()
        
        // Third party login
        emailLoginButton.setOnClickListener {
            switchToEmailLogin()
        }
        
        phoneLoginButton.setOnClickListener {
            switchToPhoneLogin()
        }
        
        appleLoginButton.setOnClickListener {
            performAppleLogin()
        }
        
        wechatLoginButton.setOnClickListener {
            performWechatLogin()
        }

        googleLoginButton.setOnClickListener {
            performGoogleLogin()
        }
    }
    
    /**
     * The single place that turns currentLoginMode into visible state. Every mode change (toggle,
     * switch to email, switch to phone) calls it after assigning the mode, and it ends by
     * refreshing the third-party row.
     */
    private fun updateUIForCurrentMode() {
        val mode = currentLoginMode
        
        // Update title and subtitle
        when (mode) {
            LoginMode.PHONE_CODE -> {
                titleLabel.text = "手机验证码登录"
                subtitleLabel.text = "未注册手机验证后自动注册"
            }
            LoginMode.PHONE_PASSWORD -> {
                titleLabel.text = "手机号密码登录"
                subtitleLabel.text = "未注册手机验证后自动注册"
            }
            LoginMode.EMAIL_CODE -> {
                titleLabel.text = "邮箱验证码登录"
                subtitleLabel.text = "未注册邮箱验证后自动注册"
            }
            LoginMode.EMAIL_PASSWORD -> {
                titleLabel.text = "邮箱密码登录"
                subtitleLabel.text = "未注册邮箱验证后自动注册"
            }
        }
        
        // Update field visibility
        when (mode) {
            // In each mode exactly one identifier field (phone or email) and one credential field
            // (code or password) are visible. The toggle's label names the mode the user would
            // switch to.
            LoginMode.PHONE_CODE -> {
                phoneField.visibility = View.VISIBLE
                emailField.visibility = View.GONE
                codeField.visibility = View.VISIBLE
                passwordField.visibility = View.GONE
                passwordLoginButton.visibility = View.VISIBLE
                passwordLoginButton.text = "⇄ 密码登录"
            }
            
            LoginMode.PHONE_PASSWORD -> {
                phoneField.visibility = View.VISIBLE
                emailField.visibility = View.GONE
                codeField.visibility = View.GONE
                passwordField.visibility = View.VISIBLE
                passwordLoginButton.visibility = View.VISIBLE
                passwordLoginButton.text = "⇄ 验证码登录"
            }
            
            LoginMode.EMAIL_CODE -> {
                phoneField.visibility = View.GONE
                emailField.visibility = View.VISIBLE
                codeField.visibility = View.VISIBLE
                passwordField.visibility = View.GONE
                passwordLoginButton.visibility = View.VISIBLE
                passwordLoginButton.text = "⇄ 密码登录"
            }
            
            LoginMode.EMAIL_PASSWORD -> {
                phoneField.visibility = View.GONE
                emailField.visibility = View.VISIBLE
                codeField.visibility = View.GONE
                passwordField.visibility = View.VISIBLE
                passwordLoginButton.visibility = View.VISIBLE
                passwordLoginButton.text = "⇄ 验证码登录"
            }
        }
        
        updateThirdPartyButtons()
    }
    
    /**
     * The email shortcut appears only in the two phone modes. In the email modes it would lead
     * back to the current screen, so both buttons are hidden.
     */
    private fun updateThirdPartyButtons() {
        when (currentLoginMode) {
            LoginMode.PHONE_CODE, LoginMode.PHONE_PASSWORD -> {
                emailLoginButton.visibility = View.VISIBLE
                phoneLoginButton.visibility = View.GONE
            }
            LoginMode.EMAIL_CODE, LoginMode.EMAIL_PASSWORD -> {
                emailLoginButton.visibility = View.GONE
                phoneLoginButton.visibility = View.GONE
            }
        }
    }
    
    /**
     * Keeps the channel and flips only the credential. For example, EMAIL_CODE becomes
     * EMAIL_PASSWORD, and a second tap returns to EMAIL_CODE.
     */
    private fun togglePasswordLogin() {
        currentLoginMode = when (currentLoginMode) {
            LoginMode.PHONE_CODE -> LoginMode.PHONE_PASSWORD
            LoginMode.PHONE_PASSWORD -> LoginMode.PHONE_CODE
            LoginMode.EMAIL_CODE -> LoginMode.EMAIL_PASSWORD
            LoginMode.EMAIL_PASSWORD -> LoginMode.EMAIL_CODE
        }
        updateUIForCurrentMode()
    }
    
    /**
     * Always lands on the code variant, even if the user was last in a password mode.
     */
    private fun switchToEmailLogin() {
        currentLoginMode = LoginMode.EMAIL_CODE
        updateUIForCurrentMode()
    }
    
    private fun switchToPhoneLogin() {
        currentLoginMode = LoginMode.PHONE_CODE
        updateUIForCurrentMode()
    }
    
    /**
     * Codes can only be requested in the two code modes. In password modes the user gets a toast
     * and no request is made.
     */
    private fun handleSendVerificationCode() {
        when (currentLoginMode) {
            LoginMode.PHONE_CODE -> sendPhoneVerificationCode()
            LoginMode.EMAIL_CODE -> sendEmailVerificationCode()
            else -> Toast.makeText(this, "当前模式不支持发送验证码", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * The trimmed number must pass isValidPhoneNumber before anything changes. After that, the
     * button is disabled and relabeled before the coroutine starts, so a second tap cannot send a
     * second request. Nothing in this method turns the button back on.
     */
    private fun sendPhoneVerificationCode() {
        val phoneNumber = phoneEditText.text.toString().trim()
        
        if (!isValidPhoneNumber(phoneNumber)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 禁用发送按钮
        sendCodeButton.isEnabled = false
        sendCodeButton.text = "发送中..."
        
        // 调用实际的发送验证码API
        lifecycleScope.launch {
            // Launched in lifecycleScope, so the send is cancelled if the activity is destroyed
            // while it is in flight.
            PhoneVerificationCodeSender(this@LoginActivity, phoneNumber).send()
        }
    }
    
    /**
     * Same sequence as the phone sender: validate with isValidEmail, disable the button, then send
     * inside lifecycleScope.
     */
    private fun sendEmailVerificationCode() {
        val email = emailEditText.text.toString().trim()
        
        if (!isValidEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 禁用发送按钮
        sendCodeButton.isEnabled = false
        sendCodeButton.text = "发送中..."
        
        // 调用实际的发送验证码API
        lifecycleScope.launch {
            EmailVerificationCodeSender(this@LoginActivity, email).send()
        }
    }
    
    /**
     * An IntRef starting at 60 is a mutable counter that can be handed to the runnable by
     * reference. The runnable is posted to the main looper at once, so it runs on the UI thread,
     * and it receives its own Handler.
     */
    internal fun startCountdown() {
        val countdown = kotlin.jvm.internal.Ref.IntRef().apply { element = 60 }
        sendCodeButton.isEnabled = false  // 倒计时期间保持禁用
        
        val handler = Handler(Looper.getMainLooper())
        handler.post(CountdownRunnable(countdown, this, handler))
    }
    
    /**
     * Validation runs first and its toasts or dialog explain any failure. Only a fully valid form
     * reaches the request code, which is chosen by whether the mode uses a code or a password.
     */
    private fun performLogin() {
        if (!validateLoginForm()) {
            return
        }
        
        when (currentLoginMode) {
            LoginMode.PHONE_CODE, LoginMode.EMAIL_CODE -> {
                performCodeLogin()
            }
            LoginMode.PHONE_PASSWORD, LoginMode.EMAIL_PASSWORD -> {
                performPasswordLogin()
            }
        }
    }
    
    /**
     * The login button is disabled up front. It is re-enabled on both failure paths (non-200
     * response or thrown error), so a user can retry. On success the activity finishes.
     */
    private fun performCodeLogin() {
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        loginButton.isEnabled = false
        loginButton.text = "登录中..."
        
        lifecycleScope.launch {
            // Field values are read inside the coroutine, when it starts. The else branch returns
            // without a request, since only the two code modes are routed here.
            val verificationCode = codeEditText.text.toString().trim()
            val deviceInfo = DeviceInfoUtils.buildDeviceInfo(this@LoginActivity)
            
            val loginRequest = when (currentLoginMode) {
                LoginMode.PHONE_CODE -> {
                    val phoneNumber = phoneEditText.text.toString().trim()
                    CodeLoginRequest(
                        type = "phone",
                        code = verificationCode,
                        phone = phoneNumber,
                        device_info = deviceInfo
                    )
                }
                LoginMode.EMAIL_CODE -> {
                    val email = emailEditText.text.toString().trim()
                    CodeLoginRequest(
                        type = "email",
                        code = verificationCode,
                        email = email,
                        device_info = deviceInfo
                    )
                }
                else -> return@launch
            }
            
            // Success requires both code 200 and a non-null result. A 200 with a null result takes
            // the failure branch and shows the server message.
            apiService.codeLogin(loginRequest)
                .onSuccess { response ->
                    if (response.code == 200 && response.result != null) {
                        val result = response.result
                        val user = result.user
                        
                        // 保存token
                        userManager.saveToken(result.token)
                        
                        Toast.makeText(this@LoginActivity, response.message ?: "登录成功", Toast.LENGTH_SHORT).show()
                        
                        // 返回登录成功结果
                        val intent = Intent().apply {
                            putExtra("login_success", true)
                            val username = user.nickname.ifEmpty { user.email }
                            putExtra("username", username)
                            putExtra("token", result.token)
                            // The numeric id is sent as a String, so the caller must read it with
                            // getStringExtra.
                            putExtra("user_id", result.user.id.toString())
                        }
                        setResult(RESULT_OK, intent)
                        finish()
                    } else {
                        Toast.makeText(this@LoginActivity, response.message ?: "登录失败", Toast.LENGTH_SHORT).show()
                        loginButton.isEnabled = true
                        loginButton.text = "登录"
                    }
                }
                .onFailure { error ->
                    Toast.makeText(this@LoginActivity, "登录失败: ${error.message}", Toast.LENGTH_SHORT).show()
                    loginButton.isEnabled = true
                    loginButton.text = "登录"
                }
        }
    }
    
    private fun performPasswordLogin() {
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        loginButton.isEnabled = false
        loginButton.text = "登录中..."
        
        // Simulate login process
        Handler(Looper.getMainLooper()).postDelayed({
            // Return success result
            val intent = Intent().apply {
                putExtra("login_success", true)
                putExtra("username", getUsername())
            }
            setResult(RESULT_OK, intent)
            finish()
        }, 2000)
    }
    
    /**
     * The agreement gate comes before any field checks. Accepting the dialog only ticks the box
     * and returns false here, so the user must tap login again.
     */
    private fun validateLoginForm(): Boolean {
        // 检查用户协议是否已签署
        if (!agreementCheckBox.isChecked) {
            showAgreementRequiredDialog()
            return false
        }
        
        return when (currentLoginMode) {
            LoginMode.PHONE_CODE -> validatePhoneCodeLogin()
            LoginMode.PHONE_PASSWORD -> validatePhonePasswordLogin()
            LoginMode.EMAIL_CODE -> validateEmailCodeLogin()
            LoginMode.EMAIL_PASSWORD -> validateEmailPasswordLogin()
        }
    }
    
    /**
     * The code is trimmed and only its length is checked, so any six characters pass. For example,
     * "12345" and "1234567" are rejected.
     */
    private fun validatePhoneCodeLogin(): Boolean {
        val phone = phoneEditText.text.toString().trim()
        val code = codeEditText.text.toString().trim()
        
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (code.isEmpty() || code.length != 6) {
            Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_SHORT).show()
            return false
        }
        
        return true
    }
    
    /**
     * The password is trimmed before the empty check, so a password of only spaces counts as
     * empty.
     */
    private fun validatePhonePasswordLogin(): Boolean {
        val phone = phoneEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()
        
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return false
        }
        
        return true
    }
    
    private fun validateEmailCodeLogin(): Boolean {
        val email = emailEditText.text.toString().trim()
        val code = codeEditText.text.toString().trim()
        
        if (!isValidEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (code.isEmpty() || code.length != 6) {
            Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_SHORT).show()
            return false
        }
        
        return true
    }
    
    private fun validateEmailPasswordLogin(): Boolean {
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()
        
        if (!isValidEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
            return false
        }
        
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return false
        }
        
        return true
    }
    
    /**
     * Returns the trimmed phone or email, whichever matches the current mode's channel.
     */
    private fun getUsername(): String {
        return when (currentLoginMode) {
            LoginMode.PHONE_CODE, LoginMode.PHONE_PASSWORD -> phoneEditText.text.toString().trim()
            LoginMode.EMAIL_CODE, LoginMode.EMAIL_PASSWORD -> emailEditText.text.toString().trim()
        }
    }
    
    /**
     * Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits. For
     * example, "13812345678" passes, "12812345678" fails on the second digit, and a leading plus
     * sign or any spaces fail the anchors.
     */
    private fun isValidPhoneNumber(phoneNumber: String): Boolean {
        val pattern = "^1[3-9]\\d{9}$"
        return phoneNumber.matches(pattern.toRegex())
    }
    
    private fun isValidEmail(email: String): Boolean {
        // The empty check comes first, so an empty string returns false without going to the
        // Patterns regex.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
    
    private fun performGuestLogin() {
        AlertDialog.Builder(this)
            .setTitle("游客登录")
            .setMessage("游客模式功能有限，建议注册账号以获得完整体验。\n\n确定要以游客身份登录吗？")
            .setPositiveButton("确定") { _, _ ->
                Toast.makeText(this, "游客登录中...", Toast.LENGTH_SHORT).show()
                
                Handler(Looper.getMainLooper()).postDelayed({
                    // Guest login success
                    val intent = Intent().apply {
                        putExtra("login_success", true)
                        putExtra("username", "游客用户")
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }, 1500)
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun performAppleLogin() {
        Toast.makeText(this, "Apple登录功能开发中", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Each early return shows a toast and sends nothing. The checks run in this order: app id
     * configured, SDK initialized, WeChat installed. This call does not return the authorization
     * code; the activity receives it later through the broadcast receiver or the wechat_code
     * extra.
     */
    private fun performWechatLogin() {
        val appId = BuildConfig.WECHAT_APP_ID
        // 检查 App ID 是否配置
        if (appId.isBlank() || appId == WeChatManager.PLACEHOLDER_APP_ID) {
            Toast.makeText(this, "微信登录配置错误，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 初始化并注册到微信
        val wxApi = WeChatManager.init(this, appId)
        if (wxApi == null) {
            Toast.makeText(this, "初始化微信 SDK 失败", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 检查微信是否安装
        if (!WeChatManager.isWeChatInstalled()) {
            Toast.makeText(this, "未检测到微信客户端，请先安装微信", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 调起微信授权
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The state string contains the current millisecond time, so each request carries a
            // different value.
            state = "wechat_login_${System.currentTimeMillis()}"
        }
        
        // sendReq returning false means the request could not be handed to WeChat. A true result
        // only means it was sent, not that the user approved it.
        val sent = wxApi.sendReq(req)
        if (!sent) {
            Toast.makeText(this, "调起微信登录失败，请稍后再试", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 处理微信登录回调：将收到的 code 发送到服务器完成登录
     */
    private fun handleWechatLoginCode(code: String) {
        // 防止重复处理
        if (isProcessingWechatLogin) {
            Log.w("LoginActivity", "⚠️ 微信登录已在处理中，忽略重复调用，code: $code")
            return
        }
        
        // The flag is set before the coroutine starts, so any other entry point that fires while
        // the request is in flight sees it and returns. It is cleared in both the success and
        // failure callbacks, including non-200 responses, so the user can try again.
        isProcessingWechatLogin = true
        Log.d("LoginActivity", "🚀 开始处理微信登录，code: $code")
        
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        
        lifecycleScope.launch {
            val deviceInfo = DeviceInfoUtils.buildDeviceInfo(this@LoginActivity)
            Log.d("LoginActivity", "设备信息: $deviceInfo")
            
            val loginRequest = WechatLoginRequest(
                code = code,
                device_info = deviceInfo
            )
            
            Log.d("LoginActivity", "发送微信登录请求: code=$code")
            apiService.wechatLogin(loginRequest)
                .onSuccess { response ->
                    // 重置标志，允许后续调用
                    isProcessingWechatLogin = false
                    
                    // Same acceptance rule as code login: code 200 and a non-null result. The
                    // token is saved before the result Intent is built and the activity finishes.
                    if (response.code == 200 && response.result != null) {
                        val result = response.result
                        val user = result.user
                        
                        userManager.saveToken(result.token)
                        
                        Toast.makeText(this@LoginActivity, response.message ?: "登录成功", Toast.LENGTH_SHORT).show()
                        
                        val intent = Intent().apply {
                            putExtra("login_success", true)
                            val username = user.nickname.ifEmpty { user.email }
                            putExtra("username", username)
                            putExtra("token", result.token)
                            putExtra("user_id", result.user.id.toString())
                        }
                        setResult(RESULT_OK, intent)
                        finish()
                    } else {
                        Toast.makeText(this@LoginActivity, response.message ?: "登录失败", Toast.LENGTH_SHORT).show()
                    }
                }
                .onFailure { error ->
                    // 重置标志，允许后续调用
                    isProcessingWechatLogin = false
                    
                    Toast.makeText(this@LoginActivity, "登录失败: ${error.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }
    
    /**
     * Checks run in this order: already in progress, network, then Play services. The flag is set
     * only after all of them pass, so none of the early returns need to clear it.
     */
    private fun performGoogleLogin() {
        // 防止重复调用
        if (isProcessingGoogleLogin) {
            Log.w("LoginActivity", "⚠️ Google登录已在处理中，忽略重复调用")
            return
        }
        
        // 检查网络连接状态
        if (!isNetworkAvailable()) {
            Log.e("LoginActivity", "❌ 网络不可用")
            Toast.makeText(this, "网络连接不可用，请检查网络设置", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 检查 Google Play 服务是否可用
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        
        if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            Log.e("LoginActivity", "❌ Google Play 服务不可用: $resultCode")
            val errorString = googleApiAvailability.getErrorString(resultCode)
            Log.e("LoginActivity", "   错误信息: $errorString")
            
            // 如果可以更新，显示更新对话框
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // For errors the user can resolve, Play services supplies its own dialog.
                // getErrorDialog may return null, hence the safe call. In every failing case the
                // method returns without starting sign-in.
                val dialog = googleApiAvailability.getErrorDialog(this, resultCode, 9000)
                dialog?.show()
            } else {
                Toast.makeText(this, "Google Play 服务不可用: $errorString", Toast.LENGTH_LONG).show()
            }
            return
        }
        
        isProcessingGoogleLogin = true
        Log.d("LoginActivity", "🚀 开始Google登录 - 网络和Google Play服务检查通过")
        
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        
        try {
            // If building or launching the sign-in Intent throws, the flag is cleared and a toast
            // is shown. Without that, further Google taps would be ignored.
            val signInIntent = googleSignInClient.signInIntent
            Log.d("LoginActivity", "📱 启动Google登录Intent")
            googleSignInLauncher.launch(signInIntent)
        } catch (e: Exception) {
            isProcessingGoogleLogin = false
            Log.e("LoginActivity", "❌ 启动Google登录失败: ${e.message}", e)
            Toast.makeText(this, "启动登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 检查网络是否可用
     */
    private fun isNetworkAvailable(): Boolean {
        // Needs both INTERNET and VALIDATED. A network that is connected but not validated, such
        // as one behind a sign-in portal, returns false. A null active network or null
        // capabilities also returns false.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    
    private fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            // getResult with ApiException::class.java throws that exception when sign-in failed,
            // so failures go to the typed catch below rather than returning null.
            val account = task.getResult(ApiException::class.java)
            val serverAuthCode = account?.serverAuthCode
            
            // The log shows only the first 20 characters of the auth code.
            Log.d("LoginActivity", "📱 Google登录结果 - account: ${account != null}, serverAuthCode: ${serverAuthCode?.let { it.take(20) + "..." } ?: "null"}")
            
            // Only a non-null server auth code keeps the in-progress flag set. In that case,
            // clearing it becomes the job of handleGoogleLoginToken's request callbacks.
            if (serverAuthCode != null) {
                Log.d("LoginActivity", "✅ 获取到Google Server Auth Code，准备调用后端API")
                handleGoogleLoginToken(serverAuthCode)
            } else {
                // 如果无法获取 serverAuthCode，返回错误
                isProcessingGoogleLogin = false
                Log.e("LoginActivity", "❌ Google Server Auth Code 为空")
                Toast.makeText(this, "登录失败: 无法获取Google授权码", Toast.LENGTH_SHORT).show()
            }
        } catch (e: ApiException) {
            isProcessingGoogleLogin = false
            Log.e("LoginActivity", "❌ Google登录失败: statusCode=${e.statusCode}, message=${e.message}")
            // Status codes named in the inline comments map to fixed messages. Any other code
            // falls back to the exception message, or to a generic text if that is null.
            val errorMessage = when (e.statusCode) {
                12501 -> {
                    // SIGN_IN_CANCELLED
                    Log.d("LoginActivity", "用户取消了Google登录")
                    "登录已取消"
                }
                7 -> {
                    // NETWORK_ERROR
                    Log.e("LoginActivity", "❌ NETWORK_ERROR (7): 网络连接失败")
                    Log.e("LoginActivity", "   请检查：")
                    Log.e("LoginActivity", "   1. 设备网络连接是否正常")
                    Log.e("LoginActivity", "   2. 是否可以访问 Google 服务")
                    Log.e("LoginActivity", "   3. 防火墙或代理设置是否阻止了连接")
                    "网络连接失败，请检查网络设置或稍后重试"
                }
                8 -> "内部错误，请稍后重试"
                16 -> "登录已在进行中，请稍候"
                10 -> {
                    // 错误码 10 = DEVELOPER_ERROR，需要检查配置
                    Log.e("LoginActivity", "❌ DEVELOPER_ERROR (10): 请检查以下配置：")
                    Log.e("LoginActivity", "   使用的 Client ID: YOUR_GOOGLE_ANDROID_CLIENT_ID.apps.googleusercontent.com")
                    Log.e("LoginActivity", "   包名: com.lormemex.trans")
                    Log.e("LoginActivity", "   SHA-1 (正式): <RELEASE_SHA1_FINGERPRINT>")
                    Log.e("LoginActivity", "")
                    Log.e("LoginActivity", "   检查清单：")
                    Log.e("LoginActivity", "   ⚠️ 重要：使用 requestIdToken 时，必须使用 Web Client ID，不是 Android Client ID")
                    Log.e("LoginActivity", "   1. 📱 在 Google Cloud Console 中创建 Web 应用类型的 OAuth 2.0 客户端 ID")
                    Log.e("LoginActivity", "   2. 🔑 使用 Web Client ID（不是 Android Client ID）")
                    Log.e("LoginActivity", "   3. ✅ 包名: com.lormemex.trans (区分大小写)")
                    Log.e("LoginActivity", "   4. ✅ SHA-1 (正式): <RELEASE_SHA1_FINGERPRINT>")
                    Log.e("LoginActivity", "   5. 🔄 尝试清除应用数据并重新安装")
                    Log.e("LoginActivity", "")
                    Log.e("LoginActivity", "   解决方案：")
                    Log.e("LoginActivity", "   - 在 Google Cloud Console 中创建 Web 应用类型的 OAuth 2.0 客户端 ID")
                    Log.e("LoginActivity", "   - 将 Web Client ID 替换到代码中")
                    Log.e("LoginActivity", "   - Web Client ID 不需要配置 SHA-1 和包名")
                    "登录失败: 配置错误\n请检查 SHA-1 指纹和包名配置\n配置生效需要等待几分钟"
                }
                else -> {
                    Log.e("LoginActivity", "未知错误码: ${e.statusCode}")
                    "登录失败: ${e.message ?: "未知错误"}"
                }
            }
            Toast.makeText(this@LoginActivity, errorMessage, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            isProcessingGoogleLogin = false
            Log.e("LoginActivity", "❌ Google登录异常: ${e.message}", e)
            Toast.makeText(this@LoginActivity, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 处理 Google 登录 - 将 serverAuthCode 发送给后端，由后端换取 access token
     */
    private fun handleGoogleLoginToken(serverAuthCode: String) {
        Log.d("LoginActivity", "🚀 开始处理Google登录，serverAuthCode: ${serverAuthCode.take(20)}...")
        
        // The request is built and sent inside lifecycleScope, so it is cancelled if the activity
        // is destroyed. The flag is cleared in both callbacks.
        lifecycleScope.launch {
            val deviceInfo = DeviceInfoUtils.buildDeviceInfo(this@LoginActivity)
            Log.d("LoginActivity", "设备信息: $deviceInfo")
            
            Log.d("LoginActivity", "📤 发送 serverAuthCode 给后端，后端会换取 access_token（与 iOS 保持一致）")
            // The server auth code is sent in the access_token field of GoogleLoginRequest.
            val loginRequest = GoogleLoginRequest(
                access_token = serverAuthCode,
                device_info = deviceInfo
            )
            
            Log.d("LoginActivity", "发送Google登录请求")
            apiService.googleLogin(loginRequest)
                .onSuccess { response ->
                    // 重置标志，允许后续调用
                    isProcessingGoogleLogin = false
                    
                    // Same acceptance rule and result extras as the other server logins. A non-200
                    // reply only shows a toast; the screen stays open and the flag is already
                    // cleared.
                    if (response.code == 200 && response.result != null) {
                        val result = response.result
                        val user = result.user
                        
                        userManager.saveToken(result.token)
                        
                        Toast.makeText(this@LoginActivity, response.message ?: "登录成功", Toast.LENGTH_SHORT).show()
                        
                        val intent = Intent().apply {
                            putExtra("login_success", true)
                            val username = user.nickname.ifEmpty { user.email }
                            putExtra("username", username)
                            putExtra("token", result.token)
                            putExtra("user_id", result.user.id.toString())
                        }
                        setResult(RESULT_OK, intent)
                        finish()
                    } else {
                        Toast.makeText(this@LoginActivity, response.message ?: "登录失败", Toast.LENGTH_SHORT).show()
                    }
                }
                .onFailure { error ->
                    // 重置标志，允许后续调用
                    isProcessingGoogleLogin = false
                    
                    Log.e("LoginActivity", "❌ Google登录API调用失败: ${error.message}")
                    Toast.makeText(this@LoginActivity, "登录失败: ${error.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }
    
    private fun showAgreementDialog() {
        AlertDialog.Builder(this)
            .setTitle("用户协议")
            .setMessage("请仔细阅读并同意《用户协议》和《隐私政策》的全部条款。")
            .setPositiveButton("确定") { _, _ ->
                agreementCheckBox.isChecked = true
                Toast.makeText(this, "已同意协议", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 显示需要同意协议的提示对话框
     */
    private fun showAgreementRequiredDialog() {
        // Confirming ticks the box but does not resume the login that was blocked. The toast asks
        // the user to tap login again.
        AlertDialog.Builder(this)
            .setTitle("需要同意协议")
            .setMessage("请先阅读并同意《用户协议》和《隐私政策》才能继续登录。\n\n点击确定将自动勾选协议复选框。")
            .setPositiveButton("确定") { _, _ ->
                agreementCheckBox.isChecked = true
                Toast.makeText(this, "已同意协议，请重新登录", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    // Handle back button
    override fun onBackPressed() {
        // Sets RESULT_CANCELED before the default back handling finishes the activity, matching
        // the back button's behavior.
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
    
    
    /**
     * 设置协议CheckBox旁边的可点击文本
     */
    private fun setupAgreementText() {
        // Span positions come from indexOf on this exact text. The bracketed user-agreement title
        // starts at index 7 and ends at 13, and the privacy title runs from 14 to 20. If either
        // bracketed title is changed or removed from fullText, indexOf returns -1 and setSpan gets
        // an invalid range.
        val fullText = "我已阅读并同意《用户协议》和《隐私政策》"
        val spannableString = SpannableString(fullText)
        
        // 设置"用户协议"为可点击
        val agreementStart = fullText.indexOf("《用户协议》")
        val agreementEnd = agreementStart + "《用户协议》".length
        val agreementClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                showUserAgreement()
            }
            
            // Removes the default ClickableSpan underline. The link color comes from the separate
            // ForegroundColorSpan over the same range.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannableString.setSpan(agreementClickable, agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#4CA0FF")),
            agreementStart, agreementEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // 设置"隐私政策"为可点击
        val privacyStart = fullText.indexOf("《隐私政策》")
        val privacyEnd = privacyStart + "《隐私政策》".length
        val privacyClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                showPrivacyPolicy()
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannableString.setSpan(privacyClickable, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#4CA0FF")),
            privacyStart, privacyEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        agreementLabel.text = spannableString
        // Without LinkMovementMethod, the TextView does not pass taps to its ClickableSpans and
        // neither link would respond.
        agreementLabel.movementMethod = LinkMovementMethod.getInstance()
    }
    
    /**
     * 显示用户协议
     */
    private fun showUserAgreement() {
        WebViewUtils.openUserAgreement(this)
    }
    
    /**
     * 显示隐私政策
     */
    private fun showPrivacyPolicy() {
        WebViewUtils.openPrivacyPolicy(this)
    }
}
