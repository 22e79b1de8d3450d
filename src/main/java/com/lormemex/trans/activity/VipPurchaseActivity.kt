/*
 * Presents a membership purchase screen with a fixed feature list, a list of subscription plans
 * from the backend, and a subscribe button that opens a payment-method sheet. Plans come from the
 * local cache first and are then replaced by the network result. When neither is available,
 * hardcoded fallback plans are shown, and any load that yields plans selects the first one. The
 * selection is kept in selectedPlanId and mirrored into the plan adapter, and both payment
 * handlers read it together with the user token. The WeChat path requests signed parameters and
 * hands a PayReq to the WeChat SDK, while the Alipay path runs the blocking PayTask off the main
 * thread and routes its result map back through a main-looper Handler, which restores the
 * subscribe button.
 */
package com.lormemex.trans.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lormemex.trans.R
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.model.PaymentParamsRequest
import com.lormemex.trans.dialog.MessageDialog
import com.lormemex.trans.manager.ProductCacheManager
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.manager.WeChatManager
import com.lormemex.trans.utils.WebViewUtils
import com.tencent.mm.opensdk.modelpay.PayReq

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VipPurchaseActivity : AppCompatActivity() {

    companion object {
        private const val CONTACT_SUPPORT_URL = "https://www.vendor.example/contact"
        private const val RENEW_AGREEMENT_URL = "https://www.vendor.example/recharge-agreement"
        private const val LOGIN_REQUEST_CODE = 1001
        private const val SDK_PAY_FLAG = 1
        private const val PLATFORM_ANDROID = "android"
        private const val PAYMENT_METHOD_WECHAT = "wechat"
        private const val PAYMENT_METHOD_ALIPAY = "alipay"
    }

    /**
     * Static row model for the feature list; iconName is handed to FeatureAdapter as a string, not
     * as a resource id.
     */
    data class FeatureItem(
        val iconName: String,
        val text: String
    )

    /**
     * Display-ready plan: the price strings are already formatted. id is the backend product id
     * that selection and both payment requests use, while productCode is carried along but not
     * sent.
     */
    data class SubscriptionPlan(
        val id: Int,
        val productCode: String,
        val title: String,
        val priceText: String,
        val originalText: String,
        val discountTag: String,
        val descriptionText: String,
        val isHighlighted: Boolean
    )

    /**
     * All views are bound in setupUI, which onCreate runs before setupClickListeners and
     * loadPlans, so they are set before any listener or load reads them.
     */
    private lateinit var topBar: LinearLayout
    private lateinit var closeButton: ImageView
    private lateinit var restoreButton: TextView
    private lateinit var logoImageView: ImageView
    private lateinit var featureRecyclerView: RecyclerView
    private lateinit var planRecyclerView: RecyclerView
    private lateinit var termsLabel: TextView
    private lateinit var subscribeButton: Button
    private lateinit var userAgreementButton: TextView
    private lateinit var renewAgreementButton: TextView
    private lateinit var bottomContainer: LinearLayout

    private lateinit var featureAdapter: FeatureAdapter
    private lateinit var planAdapter: PlanAdapter

    /**
     * Fixed feature rows; unlike plans, they are never loaded from the backend.
     */
    private val featureItems = listOf(
        FeatureItem(iconName = "purchase_1", text = "每月2400分钟翻译时长"),
        FeatureItem(iconName = "purchase_2", text = "支持89种语言与152种口音"),
        FeatureItem(iconName = "purchase_3", text = "直播/视频实时字幕翻译"),
        FeatureItem(iconName = "purchase_4", text = "对话同传翻译 - 语言自动切换"),
        FeatureItem(iconName = "purchase_5", text = "同声传译实时编辑笔记/丰富排版格式")
    )

    /**
     * Passed to PlanAdapter at setup and then refilled in place, with notifyDataSetChanged called
     * after each refill so the list on screen matches.
     */
    private val plans = mutableListOf<SubscriptionPlan>()

    /**
     * Null until a plan list is first shown; both payment handlers refuse to start while it is
     * null or matches no entry in plans.
     */
    private var selectedPlanId: Int? = null
    private lateinit var productCacheManager: ProductCacheManager
    private lateinit var userManager: UserManager
    private val apiService = ApiService.getInstance()
    /**
     * Bound to the main looper so the Alipay result, produced on an IO thread, is handled on the
     * UI thread where dialogs and the button can be touched. Returning false for any other what
     * leaves that message unhandled.
     */
    private val alipayHandler = Handler(
        Looper.getMainLooper(),
        Handler.Callback { msg ->
            if (msg.what == SDK_PAY_FLAG) {
                // payV2 returns Map<String, String>, and that map is the only object this class
                // posts with SDK_PAY_FLAG, so the unchecked cast matches.
                @Suppress("UNCHECKED_CAST")
                handleAlipayResult(msg.obj as Map<String, String>)
                return@Callback true
            }
            return@Callback false
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_purchase)

        // Order matters: setupUI binds views and creates planAdapter before setupClickListeners
        // uses the buttons, and the managers are obtained before loadPlans reads the cache.
        setupStatusBar()
        setupUI()
        setupClickListeners()

        productCacheManager = ProductCacheManager.getInstance(this)
        userManager = UserManager.getInstance(this)
        
        loadPlans()
    }

    private fun setupStatusBar() {
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun setupUI() {
        topBar = findViewById(R.id.topBar)
        closeButton = findViewById(R.id.closeButton)
        restoreButton = findViewById(R.id.restoreButton)
        logoImageView = findViewById(R.id.logoImageView)
        featureRecyclerView = findViewById(R.id.featureRecyclerView)
        planRecyclerView = findViewById(R.id.planRecyclerView)
        termsLabel = findViewById(R.id.termsLabel)
        subscribeButton = findViewById(R.id.subscribeButton)
        userAgreementButton = findViewById(R.id.userAgreementButton)
        renewAgreementButton = findViewById(R.id.renewAgreementButton)
        bottomContainer = findViewById(R.id.bottomContainer)

        // Installed right after binding, since both listeners need topBar and bottomContainer.
        applyWindowInsets()

        logoImageView.setImageResource(R.drawable.keyin_trans_pro)

        featureAdapter = FeatureAdapter(featureItems)
        featureRecyclerView.layoutManager = LinearLayoutManager(this)
        featureRecyclerView.adapter = featureAdapter

        // Row clicks route through selectPlan so the adapter highlight, selectedPlanId and the
        // button price label stay in step.
        planAdapter = PlanAdapter(plans) { plan ->
            selectPlan(plan.id)
        }
        planRecyclerView.layoutManager = LinearLayoutManager(this)
        planRecyclerView.adapter = planAdapter
        // With no item animator, the full-list rebinds done on every selection apply at once
        // instead of running change animations.
        planRecyclerView.itemAnimator = null

        termsLabel.text = "订阅将会自动续期，除非您在当前订阅结束前24小时以上取消续订。如需取消订阅，可手动在 Google Play 设置中关闭自动续期功能。"
    }

    private fun setupClickListeners() {
        closeButton.setOnClickListener { finish() }
        restoreButton.setOnClickListener {
            startActivity(Intent(this, ContactActivity::class.java))
        }
        subscribeButton.setOnClickListener { showPaymentOptionsSheet() }
        userAgreementButton.setOnClickListener { WebViewUtils.openPrivacyPolicy(this) }
        renewAgreementButton.setOnClickListener {
            WebViewUtils.openUrl(this, RENEW_AGREEMENT_URL, "续费协议")
        }
    }

    /**
     * Two-phase load: cached products, if any, are shown at once, and then the button enters a
     * disabled loading state until the request settles. Showing the cache already set the button
     * label through selectPlan; the loading text set below overwrites it.
     */
    private fun loadPlans() {
        // 先从缓存加载并显示
        val cachedProducts = productCacheManager.getCachedProducts()
        if (!cachedProducts.isNullOrEmpty()) {
            loadProductsToUI(cachedProducts)
        }
        
        // 然后从网络获取最新数据并更新UI
        subscribeButton.text = "加载中..."
        subscribeButton.isEnabled = false
        
        // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed. Only
        // code 200 with a non-empty list overwrites the cache and rebuilds the UI; an empty list
        // or any other code is handled like a network failure.
        lifecycleScope.launch {
            apiService.getProducts(PLATFORM_ANDROID).fold(
                onSuccess = { response ->
                    if (response.code == 200 && response.result != null && response.result.isNotEmpty()) {
                        // 保存到缓存（无论数据是否变化，都覆盖保存）
                        productCacheManager.saveProducts(response.result)
                        
                        // 更新UI
                        loadProductsToUI(response.result)
                    } else {
                        // 如果API返回失败但有缓存，继续使用缓存
                        if (!cachedProducts.isNullOrEmpty()) {
                            // The same cached list shown before the request is shown again, which
                            // reselects its first plan and re-enables the button.
                            loadProductsToUI(cachedProducts)
                            Toast.makeText(this@VipPurchaseActivity, "网络错误，已使用缓存数据", Toast.LENGTH_SHORT).show()
                        } else {
                            // With no cache, the hardcoded plans keep the screen usable, and the
                            // toast carries the server message.
                            showErrorAndLoadMockData("获取产品列表失败: ${response.message}")
                        }
                    }
                },
                onFailure = { exception ->
                    // 如果请求失败但有缓存，继续使用缓存
                    if (!cachedProducts.isNullOrEmpty()) {
                        loadProductsToUI(cachedProducts)
                        Toast.makeText(this@VipPurchaseActivity, "网络错误，已使用缓存数据", Toast.LENGTH_SHORT).show()
                    } else {
                        showErrorAndLoadMockData("网络错误: ${exception.message}")
                    }
                }
            )
        }
    }

    /**
     * Rebuilds plans from scratch, so earlier entries, including fallback ones, are dropped. A
     * non-empty list always selects its first entry and discards any earlier user choice. An empty
     * list leaves the button disabled with a no-products label.
     */
    private fun loadProductsToUI(products: List<com.lormemex.trans.api.model.ProductResult>) {
        plans.clear()
        products.forEach { product ->
            val plan = convertProductToPlan(product)
            plans.add(plan)
        }

        planAdapter.notifyDataSetChanged()
            
        // 自动选中第一个套餐
        if (plans.isNotEmpty()) {
            selectPlan(plans[0].id)
            subscribeButton.isEnabled = true
        } else {
            subscribeButton.text = "暂无可用产品"
            subscribeButton.isEnabled = false
            Toast.makeText(this, "暂无可用产品", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps one backend product to display strings; for example, price 68 and original_price 88
     * give "¥68" and "原价 ¥88". A plan is highlighted whenever its amount is greater than zero.
     */
    private fun convertProductToPlan(product: com.lormemex.trans.api.model.ProductResult): SubscriptionPlan {
        return SubscriptionPlan(
            id = product.id,
            productCode = product.product_id,
            title = product.title,
            priceText = "¥${product.price}",
            originalText = "原价 ¥${product.original_price}",
            discountTag = product.discount_label,
            descriptionText = product.description,
            isHighlighted = product.amount > 0
        )
    }

    /**
     * Shows the error toast, then fills plans with three fixed entries with ids 1001 to 1003. A
     * later payment request sends these ids, since both handlers build it from the selected plan
     * id.
     */
    private fun showErrorAndLoadMockData(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()

        // 加载模拟数据作为后备方案
        plans.clear()
        plans.add(
            SubscriptionPlan(
                id = 1001,
                productCode = "mock_monthly_code",
                title = "月度会员",
                priceText = "¥68",
                originalText = "原价 ¥88",
                discountTag = "限时优惠",
                descriptionText = "每月2400分钟翻译时长，支持所有功能",
                isHighlighted = true
            )
        )
        plans.add(
            SubscriptionPlan(
                id = 1002,
                productCode = "mock_yearly_code",
                title = "年度会员",
                priceText = "¥588",
                originalText = "原价 ¥816",
                discountTag = "最划算",
                descriptionText = "每年28800分钟翻译时长，支持所有功能",
                isHighlighted = false
            )
        )
        plans.add(
            SubscriptionPlan(
                id = 1003,
                productCode = "mock_quarter_code",
                title = "季度会员",
                priceText = "¥188",
                originalText = "原价 ¥204",
                discountTag = "推荐",
                descriptionText = "每季度7200分钟翻译时长，支持所有功能",
                isHighlighted = false
            )
        )
        
        planAdapter.notifyDataSetChanged()
        
        // 自动选中第一个套餐
        if (plans.isNotEmpty()) {
            selectPlan(plans[0].id)
            subscribeButton.isEnabled = true
        } else {
            subscribeButton.text = "暂无可用产品"
            subscribeButton.isEnabled = false
        }
    }

    /**
     * Stores the selection in both the activity and the adapter, then rebinds every row so the old
     * highlight clears. If planId matches no plan, the id is still stored but the button label is
     * left as it was.
     */
    private fun selectPlan(planId: Int) {
        selectedPlanId = planId
        planAdapter.selectedPlanId = planId
        planAdapter.notifyDataSetChanged()

        val selectedPlan = plans.firstOrNull { it.id == planId }
        selectedPlan?.let {
            subscribeButton.text = "立即开通 ${it.priceText}"
        }
    }

    /**
     * Guards run in order: a selection, a plan matching it, and a non-empty token. Each failure
     * only shows a toast, because the button is disabled only after all three pass.
     */
    private fun handleWeChatPay() {
        val planId = selectedPlanId ?: run {
            Toast.makeText(this, "请选择需要购买的会员方案", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedPlan = plans.firstOrNull { it.id == planId } ?: run {
            Toast.makeText(this, "当前会员方案不可用，请刷新重试", Toast.LENGTH_SHORT).show()
            return
        }

        val token = userManager.getToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录后再购买会员", Toast.LENGTH_SHORT).show()
            return
        }

        subscribeButton.isEnabled = false
        subscribeButton.text = "获取支付参数..."

        // The finally block re-enables the button and restores the price label on every outcome,
        // including early returns from fold, request failures and coroutine cancellation. It runs
        // as soon as sendReq returns, not when a payment result arrives.
        lifecycleScope.launch {
            try {
                apiService.getPaymentParams(
                    PaymentParamsRequest(planId, PLATFORM_ANDROID, PAYMENT_METHOD_WECHAT),
                    token
                ).fold(
                    onSuccess = { response ->
                        val payParams = if (response.code == 200) response.result?.pay_params else null
                        if (payParams == null) {
                            // The payload counts as missing unless the code is 200 and result
                            // carries pay_params; the toast prefers the server message when it is
                            // not empty.
                            Toast.makeText(this@VipPurchaseActivity,
                                if (response.message.isNotEmpty()) response.message else "获取支付参数失败",
                                Toast.LENGTH_SHORT).show()
                            return@fold
                        }

                        if (payParams.partnerId.isNullOrBlank()) {
                            Toast.makeText(this@VipPurchaseActivity, "支付参数缺少商户号，请稍后重试", Toast.LENGTH_SHORT).show()
                            return@fold
                        }

                        val api = WeChatManager.init(this@VipPurchaseActivity, payParams.appId)
                        if (api == null) {
                            // WeChatManager.init received the appId from the server response, so
                            // the SDK is registered with that id before the install check and the
                            // request.
                            Toast.makeText(this@VipPurchaseActivity, "初始化微信 SDK 失败", Toast.LENGTH_SHORT).show()
                            return@fold
                        }
                        if (!WeChatManager.isWeChatInstalled()) {
                            Toast.makeText(this@VipPurchaseActivity, "未检测到微信客户端，请先安装微信", Toast.LENGTH_SHORT).show()
                            return@fold
                        }

                        val packageValue = payParams.packageValue?.takeIf { it.isNotBlank() } ?: "Sign=WXPay"
                        val prepayId = payParams.prepayId?.takeIf { it.isNotBlank() }
                            ?: packageValue.takeIf { it.startsWith("prepay_id=") }?.substringAfter("prepay_id=").orEmpty()
                        if (prepayId.isEmpty()) {
                            // prepayId is taken from the explicit field when it is present,
                            // otherwise from packageValue after a "prepay_id=" prefix. For
                            // example, a blank prepayId with packageValue "prepay_id=wx42" yields
                            // "wx42". A missing packageValue defaults to "Sign=WXPay", which has
                            // no such prefix, so prepayId is empty and the flow stops here.
                            Toast.makeText(this@VipPurchaseActivity, "支付参数缺少预支付订单号，请稍后重试", Toast.LENGTH_SHORT).show()
                            return@fold
                        }
                        if (payParams.sign.isNullOrBlank()) {
                            Toast.makeText(this@VipPurchaseActivity, "支付参数缺少签名，请稍后重试", Toast.LENGTH_SHORT).show()
                            return@fold
                        }

                        val payReq = PayReq().apply {
                            // Values are copied from the response as given; only partnerId,
                            // prepayId and sign were checked, while nonceStr and timeStamp are
                            // passed through unchecked.
                            appId = payParams.appId
                            partnerId = payParams.partnerId
                            this.prepayId = prepayId
                            this.packageValue = packageValue
                            nonceStr = payParams.nonceStr
                            timeStamp = payParams.timeStamp
                            sign = payParams.sign
                        }

                        if (!api.sendReq(payReq)) {
                            // A false return means the request could not be dispatched; this
                            // method never receives the payment outcome.
                            Toast.makeText(this@VipPurchaseActivity, "调起微信支付失败，请稍后再试", Toast.LENGTH_SHORT).show()
                        }
                    },
                    onFailure = { throwable ->
                        Toast.makeText(this@VipPurchaseActivity,
                            "获取支付参数失败: ${throwable.message}",
                            Toast.LENGTH_SHORT).show()
                    }
                )
            } finally {
                subscribeButton.isEnabled = true
                subscribeButton.text = "立即开通 ${selectedPlan.priceText}"
            }
        }
    }

    /**
     * Uses the same three guards as the WeChat path, but it saves the current button text to
     * restore on failure. On success the button stays disabled until handleAlipayResult resets it.
     */
    private fun handleAlipayPay() {
        val currentPlanId = selectedPlanId ?: run {
            Toast.makeText(this, "请选择需要购买的会员方案", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedPlan = plans.firstOrNull { it.id == currentPlanId } ?: run {
            Toast.makeText(this, "当前会员方案不可用，请刷新重试", Toast.LENGTH_SHORT).show()
            return
        }

        val token = userManager.getToken()
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录后再购买会员", Toast.LENGTH_SHORT).show()
            return
        }

        // Captured before the loading text replaces it; normally this is the price label set by
        // selectPlan.
        val previousText = subscribeButton.text
        subscribeButton.isEnabled = false
        subscribeButton.text = "获取支付参数..."

        lifecycleScope.launch {
            try {
                apiService.getAlipayParams(
                    PaymentParamsRequest(selectedPlan.id, PLATFORM_ANDROID, PAYMENT_METHOD_ALIPAY),
                    token
                ).fold(
                    onSuccess = { response ->
                        val payParams = if (response.code == 200) response.result?.pay_params else null
                        if (payParams == null || payParams.orderInfo.isBlank()) {
                            // A blank orderInfo is treated the same as a missing payload, since
                            // PayTask would have nothing to pay.
                            Toast.makeText(
                                this@VipPurchaseActivity,
                                if (response.message.isNotEmpty()) response.message else "获取支付参数失败",
                                Toast.LENGTH_SHORT
                            ).show()
                            subscribeButton.isEnabled = true
                            subscribeButton.text = previousText
                            return@fold
                        }

                        lifecycleScope.launch(Dispatchers.IO) {
                            // payV2 blocks until the Alipay flow ends, so it runs on
                            // Dispatchers.IO in a separate lifecycleScope launch; the outer
                            // coroutine finishes without waiting for it.
                            val alipay = PayTask(this@VipPurchaseActivity)
                            val result = alipay.payV2(payParams.orderInfo, true)

                            // Posting through alipayHandler queues the result for a later
                            // main-looper pass instead of handling it inline inside this
                            // coroutine.
                            withContext(Dispatchers.Main) {
                                val msg = Message().apply {
                                    what = SDK_PAY_FLAG
                                    obj = result
                                }
                                alipayHandler.sendMessage(msg)
                            }
                        }
                    },
                    onFailure = { throwable ->
                        Toast.makeText(
                            this@VipPurchaseActivity,
                            "获取支付参数失败: ${throwable.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                        subscribeButton.isEnabled = true
                        subscribeButton.text = previousText
                    }
                )
            } catch (e: Exception) {
                // Catches exceptions from the request or from the fold lambdas, but not exceptions
                // raised inside the nested IO launch.
                Toast.makeText(this@VipPurchaseActivity, "支付异常: ${e.message}", Toast.LENGTH_SHORT).show()
                subscribeButton.isEnabled = true
                subscribeButton.text = previousText
            }
        }
    }

    /**
     * Maps the resultStatus entry of the Alipay result to feedback. "9000" opens a success dialog,
     * and the other listed codes show fixed toasts. Any other value, including a missing key,
     * shows the memo entry or a generic text.
     */
    private fun handleAlipayResult(result: Map<String, String>) {
        val resultStatus = result["resultStatus"]
        when (resultStatus) {
            "9000" -> {
                MessageDialog.newInstance(
                    null,
                    "支付完成！",
                    "确认",
                    null,
                    false,
                    {}
                ).show(supportFragmentManager, "PaymentSuccessDialog")
            }
            "8000" -> {
                Toast.makeText(this, "支付处理中，请稍后查询订单状态", Toast.LENGTH_SHORT).show()
            }
            "4000" -> {
                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
            }
            "5000" -> {
                Toast.makeText(this, "重复请求", Toast.LENGTH_SHORT).show()
            }
            "6001" -> {
                Toast.makeText(this, "支付已取消", Toast.LENGTH_SHORT).show()
            }
            "6002" -> {
                Toast.makeText(this, "网络连接出错", Toast.LENGTH_SHORT).show()
            }
            "6004" -> {
                Toast.makeText(this, "支付结果未知，请查询订单状态", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val error = result["memo"] ?: "未知错误"
                Toast.makeText(this, "支付失败: $error", Toast.LENGTH_SHORT).show()
            }
        }
        
        // 重置按钮状态
        val selectedPlan = plans.firstOrNull { it.id == selectedPlanId }
        // The button is reset after every status, but only if the selected plan is still in plans;
        // otherwise it stays disabled with the loading text.
        selectedPlan?.let {
            subscribeButton.isEnabled = true
            subscribeButton.text = "立即开通 ${it.priceText}"
        }
        
    }

    private fun openContactSupport() {
        WebViewUtils.openUrl(this, CONTACT_SUPPORT_URL, "联系客服")
    }

    /**
     * Without a stored token, this opens the login screen instead of the sheet. After returning, a
     * new tap on subscribe runs this token check again.
     */
    private fun showPaymentOptionsSheet() {
        val token = userManager.getToken()
        if (token.isNullOrEmpty()) {
            showLoginActivity()
            return
        }
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_payment_options, null)
        dialog.setContentView(sheetView)

        // Clears the background of the Material bottom-sheet container so the inflated layout's
        // own background shows through.
        dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        // Each option dismisses the sheet before starting its payment flow, and each handler
        // repeats the token check on its own.
        sheetView.findViewById<View>(R.id.alipayOption)?.setOnClickListener {
            dialog.dismiss()
            handleAlipayPay()
        }
        sheetView.findViewById<View>(R.id.wechatOption)?.setOnClickListener {
            dialog.dismiss()
            handleWeChatPay()
        }
        sheetView.findViewById<View>(R.id.cancelOption)?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * LOGIN_REQUEST_CODE lets onActivityResult tell this result apart from others.
     */
    private fun showLoginActivity() {
        startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            data.getBooleanExtra("login_success", false)
        }
    }

    /**
     * Padding is the bar inset plus a fixed margin; for example, a 72 px status bar at density 3.0
     * gives the top bar 72 + 24 = 96 px. updatePadding replaces the value rather than adding to
     * it, so repeated inset dispatches do not grow it. Returning insets passes them on to other
     * views.
     */
    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(topBar) { view, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.updatePadding(top = statusInsets.top + dpToPx(8f))
            insets
        }

        ViewCompat.setOnApplyWindowInsetsListener(bottomContainer) { view, insets ->
            val navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Works the same way for the navigation bar with a 12 dp margin; a 48 px bar at
            // density 2.0 gives 48 + 24 = 72 px of bottom padding.
            view.updatePadding(bottom = navigationInsets.bottom + dpToPx(12f))
            insets
        }
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel; for example, 8 dp at
     * density 2.75 is 22 px.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density).roundToInt()
    }
}
