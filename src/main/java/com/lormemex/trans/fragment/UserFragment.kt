/*
 * Shows the account screen: a logged-in or logged-out header, and a RecyclerView of menu sections
 * rebuilt from a few state fields. On view creation it binds the views and wires the listeners. It
 * then reads the login state from UserManager, draws any cached profile at once and fetches a
 * fresh profile through ApiService in lifecycleScope. Each profile load, logout or public setter
 * writes the fields first and then calls updateUserInterface, which toggles the containers and
 * regenerates menuSections. Menu taps route by action string to activities, web pages, the redeem
 * dialog or the logout confirmation; login returns through onActivityResult.
 */
package com.lormemex.trans.fragment

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lormemex.trans.R
import com.lormemex.trans.activity.AboutActivity
import com.lormemex.trans.activity.AudioDebugActivity
import com.lormemex.trans.activity.ContactActivity
import com.lormemex.trans.activity.DurationListActivity
import com.lormemex.trans.activity.LoginActivity
import com.lormemex.trans.activity.VipPurchaseActivity
import com.lormemex.trans.activity.WebViewActivity
import com.lormemex.trans.adapter.MenuAdapter
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.UnauthorizedException
import com.lormemex.trans.api.model.ExchangeCodeRequest
import com.lormemex.trans.api.model.ExchangeCodeResponse
import com.lormemex.trans.api.model.UserProfileResult
import com.lormemex.trans.data.MenuItem
import com.lormemex.trans.data.MenuSection
import com.lormemex.trans.dialog.RedeemCodeDialog
import com.lormemex.trans.manager.UserManager

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * All view fields are lateinit and bound in setupUI. Any method that touches them must run after
 * onViewCreated.
 */
class UserFragment : Fragment() {

    private lateinit var settingsButton: ImageView
    private lateinit var loggedInContainer: LinearLayout
    private lateinit var loggedOutContainer: LinearLayout
    private lateinit var userAvatarImageView: ImageView
    private lateinit var userNameLabel: TextView
    private lateinit var uidLabel: TextView
    private lateinit var uidCopyButton: ImageView
    private lateinit var loginLabel: TextView
    private lateinit var loginTipLabel: TextView

    private lateinit var menuRecyclerView: RecyclerView
    private lateinit var menuAdapter: MenuAdapter

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * The VIP fields come from the package_type 1 monthly benefit in updateVipInfo. resetUserState
     * zeroes them, and so do non-VIP profiles. Each updateMenuItems run copies them into the
     * SubscriptionCard.
     */
    private var vipRemainingHours = 0
    private var vipRemainingMinutes = 0
    private var vipProgress = 0
    private var vipExpirationDate = ""
    /**
     * Holds the total_balance of the first package balance with package_type 1, or 0 if there is
     * none.
     */
    private var totalDurationSeconds = 0L
    /**
     * Cached copy of userManager.isLoggedIn(). onResume compares it with the stored value to
     * detect a login or logout made on another screen.
     */
    private var isLoggedIn = false
    private var shouldShowDurationCard = false
    private var shouldShowSubscriptionCard = false

    /**
     * Public, and assigned in onViewCreated before anything reads it.
     */
    lateinit var userManager: UserManager
    /**
     * MenuAdapter receives this same list instance. updateMenuItems mutates it in place with clear
     * and add so the adapter sees the changes; assigning a new list here would leave the adapter
     * on the old one.
     */
    private var menuSections = mutableListOf<MenuSection>()

    private val apiService = ApiService.getInstance()

    companion object {
        // onActivityResult compares the result code with this value to recognise the return from
        // LoginActivity.
        private const val LOGIN_REQUEST_CODE = 1001
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 处理状态栏区域
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            // 获取状态栏高度
            val statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top

            // 给根布局的内容区域添加顶部边距，避免被状态栏遮挡
            val scrollView = v.findViewById<View>(R.id.scrollView)
            scrollView?.findViewById<View>(R.id.contentView)?.let { contentView ->
                // 给内容视图添加顶部padding，保证不被状态栏遮挡
                contentView.setPadding(
                    contentView.paddingLeft,
                    statusBarHeight,
                    contentView.paddingRight,
                    contentView.paddingBottom
                )
            }

            // 同时给设置按钮添加顶部边距（因为它在状态栏下方）
            v.findViewById<View>(R.id.settingsButton)?.let { settingsButton ->
                // 设置按钮的topMargin设为状态栏高度 + 原始margin
                val originalTopMargin = (20 * resources.displayMetrics.density).toInt() // 原始20dp
                val layoutParams = settingsButton.layoutParams as? ViewGroup.MarginLayoutParams
                layoutParams?.topMargin = originalTopMargin + statusBarHeight
            }

            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        // userManager must be set before checkLoginStatusAndLoadUserInfo. setupUI must run before
        // the listener setup and the load, because both touch the bound views.
        userManager = UserManager.getInstance(requireContext())

        setupUI()
        setupClickListeners()
        checkLoginStatusAndLoadUserInfo()
    }

    /**
     * Runs on every resume, including the first one right after onViewCreated. At that point the
     * flags already agree, so a logged-in user also gets a refresh here.
     */
    override fun onResume() {
        super.onResume()
        // 检查登录状态是否发生变化，如果是则刷新数据
        val loggedIn = userManager.isLoggedIn()
        if (loggedIn != isLoggedIn) {
            isLoggedIn = loggedIn
            checkLoginStatusAndLoadUserInfo()
        } else if (isLoggedIn) {
            // 如果已登录，刷新数据
            if (!swipeRefreshLayout.isRefreshing) {
                // Posting defers showing the spinner and starting the fetch to the view's message
                // queue, after pending layout. The isRefreshing check above avoids starting a
                // second fetch while one is already shown.
                swipeRefreshLayout.post {
                    swipeRefreshLayout.isRefreshing = true
                    refreshUserInfo()
                }
            }
        }
    }

    /**
     * requireView() is valid here because this is only called from onViewCreated.
     */
    private fun setupUI() {
        // 初始化UI元素
        settingsButton = requireView().findViewById(R.id.settingsButton)
        loggedInContainer = requireView().findViewById(R.id.loggedInContainer)
        loggedOutContainer = requireView().findViewById(R.id.loggedOutContainer)
        userAvatarImageView = requireView().findViewById(R.id.userAvatarImageView)
        userNameLabel = requireView().findViewById(R.id.userNameLabel)
        uidLabel = requireView().findViewById(R.id.uidLabel)
        uidCopyButton = requireView().findViewById(R.id.uidCopyButton)
        loginLabel = requireView().findViewById(R.id.loginLabel)
        loginTipLabel = requireView().findViewById(R.id.loginTipLabel)

        menuRecyclerView = requireView().findViewById(R.id.menuRecyclerView)

        swipeRefreshLayout = requireView().findViewById(R.id.swipeRefreshLayout)

        // 设置RecyclerView
        menuRecyclerView.layoutManager = LinearLayoutManager(requireContext()).apply {
            // Prefetch is off, nested scrolling is off and an explicit height is set in
            // updateMenuItems. Together these make the list lay out every row and scroll with the
            // enclosing scroll view.
            isItemPrefetchEnabled = false
        }
        menuRecyclerView.apply {
            setNestedScrollingEnabled(false)
            setHasFixedSize(false)
            overScrollMode = View.OVER_SCROLL_NEVER
            isFocusable = false
        }

        val onMenuItemClick: (MenuItem) -> Unit = { item ->
            handleMenuClick(item)
        }

        // onMenuItemClick forwards each tap to handleMenuClick.
        menuAdapter = MenuAdapter(menuSections, onMenuItemClick)
        menuRecyclerView.adapter = menuAdapter
    }

    private fun setupClickListeners() {
        settingsButton.setOnClickListener {
            showSettingsDialog()
        }

        loginLabel.setOnClickListener {
            showLoginActivity()
        }

        uidCopyButton.setOnClickListener {
            copyUIDToClipboard()
        }

        uidCopyButton.setImageResource(R.drawable.copy)

        // SwipeRefreshLayout shows its own spinner on a pull, so the listener only starts the
        // refresh.
        swipeRefreshLayout.setOnRefreshListener {
            refreshUserInfo()
        }

        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
    }

    /**
     * When logged out, the spinner stops immediately. Otherwise loadUserInfo clears it on every
     * result path.
     */
    private fun refreshUserInfo() {
        if (isLoggedIn) {
            loadUserInfo()
        } else {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Single place where the state fields become UI. Every state change in this class ends by
     * calling it.
     */
    private fun updateUserInterface() {
        // 更新登录状态
        if (isLoggedIn) {
            showLoggedInState()
        } else {
            showLoggedOutState()
        }

        // 更新菜单项
        updateMenuItems()
    }

    private fun showLoggedInState() {
        loggedInContainer.visibility = View.VISIBLE
        loggedOutContainer.visibility = View.GONE
    }

    private fun showLoggedOutState() {
        loggedInContainer.visibility = View.GONE
        loggedOutContainer.visibility = View.VISIBLE
    }

    /**
     * Rebuild order: subscription card always, duration package card if logged in, activity card,
     * menu group, then logout if logged in. That gives 5 sections when logged in and 3 when logged
     * out; the redeem code entry appears only in the logged-in group.
     */
    private fun updateMenuItems() {
        menuSections.clear()

        // 订阅卡片
        menuSections.add(
            MenuSection.SubscriptionCard(
                shouldShowSubscriptionCard,
                vipRemainingHours,
                vipRemainingMinutes,
                vipProgress,
                vipExpirationDate
            )
        )

        // 时长包卡片（只有登录时显示）
        if (isLoggedIn) {
            menuSections.add(MenuSection.DurationPackageCard(totalDurationSeconds))
        }

        // 时长活动卡片
        menuSections.add(MenuSection.DurationActivity("🎉 免费时长领取~"))

        // 第一组菜单（登录时显示兑换码）
        if (isLoggedIn) {
            menuSections.add(
                MenuSection.MenuGroup(
                    listOf(
                        MenuItem("ticket", "兑换码", "redeem_code"),
                        MenuItem("message", "问题反馈", "feedback"),
                        MenuItem("link", "联系我们", "contact"),
                        MenuItem("book", "关于我们", "about"),
                    )
                )
            )
        } else {
            menuSections.add(
                MenuSection.MenuGroup(
                    listOf(
                        MenuItem("message", "问题反馈", "feedback"),
                        MenuItem("link", "联系我们", "contact"),
                        MenuItem("book", "关于我们", "about")
                    )
                )
            )
        }

        // logout
        if (isLoggedIn) {
            menuSections.add(
                MenuSection.Logout(
                    "退出登录"
                )
            )
        }

        // 通知适配器更新数据
        menuAdapter.notifyDataSetChanged()

        // Posted because the width is 0 before layout. Measuring at the exact width with an
        // unspecified height yields the full content height, which is then fixed so every row
        // shows inside the outer scroll view.
        menuRecyclerView.post {
            val layoutParams = menuRecyclerView.layoutParams

            // 测量 RecyclerView 所需的高度
            menuRecyclerView.measure(
                View.MeasureSpec.makeMeasureSpec(menuRecyclerView.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            val desiredHeight = menuRecyclerView.measuredHeight

            // A zero measurement keeps the previous height.
            if (desiredHeight > 0) {
                layoutParams.height = desiredHeight
                menuRecyclerView.layoutParams = layoutParams
            }
        }
    }

    private fun handleMenuClick(menuItem: MenuItem) {
        // Only these action strings do anything. Any other action just prints its title to
        // standard output; "rating" opens the audio debug screen.
        when (menuItem.action) {
            "subscription_details" -> {
                showSubscriptionDetails()
            }
            "vip_purchase" -> {
                openVipPurchaseActivity()
            }
            "duration_details" -> {
                showDurationDetails()
            }
            "duration_activity" -> {
                showDurationActivity()
            }
            "redeem_code" -> {
                showRedeemCodeDialog()
            }
            "feedback" -> {
                showFeedback()
            }
            "contact" -> {
                showContact()
            }
            "about" -> {
                showAbout()
            }
            "rating" -> {
                showAudioDebug()
            }
            "logout" -> {
                showLogoutDialog()
            }
            else -> {
                println("未处理的菜单项: ${menuItem.title}")
            }
        }
    }

    private fun showSettingsDialog() {
        Toast.makeText(requireContext(), "设置功能开发中", Toast.LENGTH_SHORT).show()
    }

    private fun showLoginActivity() {
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // The result comes back in onActivityResult under LOGIN_REQUEST_CODE.
        startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }

    private fun openVipPurchaseActivity() {
        val intent = Intent(requireContext(), VipPurchaseActivity::class.java)
        startActivity(intent)
    }

    private fun copyUIDToClipboard() {
        // Rebuilds the UID by stripping the "UID: " prefix written in updateUserInfoDisplay. If
        // the label was never filled, whatever text it shows is copied.
        val uid = uidLabel.text.toString().replace("UID: ", "")
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("UID", uid)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(requireContext(), "UID已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    private fun showSubscriptionDetails() {
        Toast.makeText(requireContext(), "会员详情功能开发中", Toast.LENGTH_SHORT).show()
    }

    private fun showDurationDetails() {
        val intent = Intent(requireContext(), DurationListActivity::class.java)
        startActivity(intent)
    }

    private fun showDurationActivity() {
        val token = userManager.getToken()
        val userInfo = userManager.getUserInfo()
        val activityUrl = "https://www.service.example/activity"
        // Adds the token and the cached user id as query parameters; either one is left out when
        // missing.
        val urlWithParams = buildUrlWithParams(activityUrl, token, userInfo?.id)
        openWebPage(urlWithParams, "时长领取")
    }

    /**
     * Kept so the asynchronous redeem result can dismiss the dialog or re-enable its buttons. Each
     * call to showRedeemCodeDialog replaces it.
     */
    private var redeemCodeDialog: RedeemCodeDialog? = null

    private fun showRedeemCodeDialog() {
        redeemCodeDialog = RedeemCodeDialog.newInstance { code ->
            if (!code.isNullOrEmpty()) {
                handleRedeemCode(code)
            }
        }

        redeemCodeDialog?.show(parentFragmentManager, "RedeemCodeDialog")
    }

    private fun handleRedeemCode(code: String) {
        Toast.makeText(requireContext(), "正在验证兑换码...", Toast.LENGTH_SHORT).show()

        // Launched in lifecycleScope, so the request is cancelled if the fragment is destroyed.
        lifecycleScope.launch {
            val request = ExchangeCodeRequest(code)
            ApiService.getInstance().exchangeCode(request, userManager.getToken())
                .onSuccess { response ->
                    if (response.code == 200 && response.result != null) {
                        val successMessage = response.result.reward
                        Toast.makeText(requireContext(), successMessage, Toast.LENGTH_LONG)
                            .show()
                        refreshUserInfo()
                        redeemCodeDialog?.dismissDialog()
                    } else {
                        val errorMessage = parseErrorMessage(response)
                        Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
                        // The buttons are re-enabled so the user can edit the code and retry.
                        redeemCodeDialog?.reEnableButtons()
                    }
                }.onFailure { error ->
                    val errorMessage = error.message ?: "网络错误，请稍后重试"
                    Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
                    redeemCodeDialog?.reEnableButtons()
                }
        }
    }

    /**
     * Resolution order: a non-empty "error" value inside error parsed as JSON, then the raw error
     * string if it is not valid JSON, then message, then a default text. For example,
     * {"error":"expired"} gives "expired"; "bad code" makes JSONObject throw and is returned as
     * is; {"msg":"x"} with no message gives the default.
     */
    private fun parseErrorMessage(response: ExchangeCodeResponse): String {
        val errorStr = response.error
        if (!errorStr.isNullOrEmpty()) {
            try {
                val jsonError = JSONObject(errorStr)
                if (jsonError.has("error")) {
                    val errorMessage = jsonError.getString("error")
                    if (errorMessage.isNotEmpty()) {
                        return errorMessage
                    }
                }
            } catch (_: Exception) {
                return errorStr
            }
        }

        return if (response.message.isNullOrEmpty())
            "兑换码验证失败"
        else response.message
    }

    private fun showFeedback() {
        val token = userManager.getToken()
        val feedbackUrl = "https://www.service.example/help/feedback"
        // Only the token is attached here, with no uid.
        val urlWithParams = buildUrlWithParams(feedbackUrl, token)
        openWebPage(urlWithParams, "问题反馈")
    }

    private fun showContact() {
        val intent = Intent(requireContext(), ContactActivity::class.java)
        startActivity(intent)
    }

    private fun showAbout() {
        val intent = Intent(requireContext(), AboutActivity::class.java)
        startActivity(intent)
    }

    private fun showAudioDebug() {
        val intent = Intent(requireContext(), AudioDebugActivity::class.java)
        startActivity(intent)
    }

    private fun showLogoutDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定") { _, _ ->
                performLogout()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The stored session is cleared, then the flag and fields, then the screen is redrawn. That
     * order makes the menu rebuild see the logged-out state (3 sections).
     */
    private fun performLogout() {
        userManager.logout()
        isLoggedIn = false
        resetUserState()
        updateUserInterface()
        Toast.makeText(requireContext(), "已退出登录", Toast.LENGTH_SHORT).show()
    }

    /**
     * Does not touch isLoggedIn, so each caller sets that itself.
     */
    private fun resetUserState() {
        shouldShowSubscriptionCard = false
        shouldShowDurationCard = false
        totalDurationSeconds = 0L
        vipRemainingHours = 0
        vipRemainingMinutes = 0
        vipProgress = 0
        vipExpirationDate = ""
    }

    /**
     * Joins the non-empty values with & after a ?. For example, token "abc" and uid "42" give
     * base?token=abc&uid=42, only a uid gives base?uid=42, and neither returns baseUrl unchanged.
     */
    private fun buildUrlWithParams(baseUrl: String, token: String?, uid: String? = null): String {
        val params = mutableListOf<String>()

        if (!token.isNullOrEmpty()) {
            params.add("token=$token")
        }

        if (!uid.isNullOrEmpty()) {
            params.add("uid=$uid")
        }

        return if (params.isNotEmpty()) {
            "$baseUrl?${params.joinToString("&")}"
        } else {
            baseUrl
        }
    }

    private fun openWebPage(url: String, title: String) {
        // WebViewActivity receives the address under the "url" extra and the heading under
        // "title".
        val intent = Intent(requireContext(), WebViewActivity::class.java).apply {
            putExtra("url", url)
            putExtra("title", title)
        }
        startActivity(intent)
    }

    /**
     * When logged in, a cached profile is drawn first so the header is filled while the network
     * call runs. Without a cache, the containers keep their existing visibility until loadUserInfo
     * returns.
     */
    private fun checkLoginStatusAndLoadUserInfo() {
        isLoggedIn = userManager.isLoggedIn()
        if (isLoggedIn) {
            // 从本地存储加载用户信息
            val savedUserInfo = userManager.getUserInfo()
            if (savedUserInfo != null) {
                updateUserInfoDisplay(savedUserInfo)
                // 更新卡片显示状态
                shouldShowSubscriptionCard = savedUserInfo.is_vip
                // The duration card flag is true when any package balance is above 0.
                shouldShowDurationCard =
                    savedUserInfo.package_balances.any { it.total_balance > 0 }

                // 更新时长
                val balance = savedUserInfo.package_balances.firstOrNull { it.package_type == 1 }
                totalDurationSeconds = balance?.total_balance ?: 0L

                // 如果是会员，更新会员信息
                if (savedUserInfo.is_vip) {
                    updateVipInfo(savedUserInfo)
                } else {
                    vipRemainingHours = 0
                    vipRemainingMinutes = 0
                    vipProgress = 0
                    vipExpirationDate = ""
                }

                updateUserInterface()
            }
            // 无论是否有缓存数据，都尝试刷新一次
            loadUserInfo()
        } else {
            resetUserState()
            updateUserInterface()
        }
    }

    private fun loadUserInfo() {
        // A missing token counts as logged out, even if isLoggedIn said otherwise. The spinner is
        // also cleared here, because no request will clear it.
        val token = userManager.getToken() ?: run {
            // 如果没有token，视为未登录
            isLoggedIn = false
            resetUserState()
            swipeRefreshLayout.isRefreshing = false
            updateUserInterface()
            return
        }

        lifecycleScope.launch {
            apiService.getUserProfile(token)
                .onSuccess { response ->
                    if (response.code == 200 && response.result != null) {
                        val userInfo = response.result
                        // 保存用户信息到本地存储
                        userManager.saveUserInfo(userInfo)
                        // 更新界面显示
                        updateUserInfoDisplay(userInfo)

                        shouldShowSubscriptionCard = userInfo.is_vip
                        shouldShowDurationCard =
                            userInfo.package_balances.any { it.total_balance > 0 }

                        // 更新时长
                        val balance = userInfo.package_balances.firstOrNull { it.package_type == 1 }
                        totalDurationSeconds = balance?.total_balance ?: 0L

                        // 如果是会员，更新会员信息
                        if (userInfo.is_vip) {
                            updateVipInfo(userInfo)
                        } else {
                            vipRemainingHours = 0
                            vipRemainingMinutes = 0
                            vipProgress = 0
                            vipExpirationDate = ""
                        }

                        updateUserInterface()
                    } else {
                        // API返回错误，可能 token 已过期
                        userManager.logout()
                        isLoggedIn = false
                        resetUserState()
                        updateUserInterface()
                    }
                    // Cleared after both branches, so a pull refresh always stops its spinner.
                    swipeRefreshLayout.isRefreshing = false
                }.onFailure { error ->
                    // 只有 token 失效（401）才退出登录，网络等临时错误保留登录状态
                    if (error is UnauthorizedException) {
                        userManager.logout()
                        isLoggedIn = false
                        resetUserState()
                        updateUserInterface()
                    }
                    swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(requireContext(),
                        "刷新失败: ${error.message}",
                        Toast.LENGTH_SHORT)
                        .show()
                }
        }
    }

    private fun updateUserInfoDisplay(userInfo: UserProfileResult) {
        // An empty nickname falls back to the email.
        userNameLabel.text =
            if (userInfo.nickname.isEmpty()) userInfo.email else userInfo.nickname
        uidLabel.text = "UID: ${userInfo.id}"
    }

    private fun updateVipInfo(userInfo: UserProfileResult) {
        // Uses the first monthly benefit with package_type 1. For example, available 5430 seconds
        // gives 1 hour (5430 / 3600) and 30 minutes (1830 / 60). Against a total of 7200, progress
        // is 75.41 truncated to 75; a total of 0 gives 0 progress instead of a division.
        val benefit = userInfo.monthly_benefits.firstOrNull { it.package_type == 1 }

        if (benefit != null) {
            val remainingSeconds = benefit.available
            val hours = remainingSeconds / 3600
            val minutes = (remainingSeconds % 3600) / 60
            vipRemainingHours = hours.toInt()
            vipRemainingMinutes = minutes.toInt()
            vipProgress = if (benefit.total > 0)
                ((benefit.available.toDouble() / benefit.total) * 100).toInt()
            else 0
            vipExpirationDate = formatVipDate(userInfo.vip_date)
        } else {
            vipRemainingHours = 0
            vipRemainingMinutes = 0
            vipProgress = 0
            // The expiry date is formatted even when there is no matching benefit.
            vipExpirationDate = formatVipDate(userInfo.vip_date)
        }
    }

    /**
     * Tries the patterns in order, and the first parse that succeeds wins. The output is
     * yyyy-MM-dd in the device zone, so a timestamp with an offset can land on a different local
     * day. Patterns without a zone are read in the default zone. Text that no pattern accepts is
     * returned unchanged, and null or empty gives "".
     */
    private fun formatVipDate(dateString: String?): String {
        if (dateString.isNullOrEmpty()) return ""

        val displayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        displayFormat.timeZone = TimeZone.getDefault()

        // 尝试多种日期格式
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss"
        )

        for (pattern in patterns) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.US)
                val date = sdf.parse(dateString)
                if (date != null) {
                    return displayFormat.format(date)
                }
            } catch (_: Exception) {}
        }

        return dateString
    }

    /**
     * These public setters overwrite one field and redraw at once. The next profile load
     * overwrites the field again.
     */
    fun setLoggedInState(loggedIn: Boolean) {
        isLoggedIn = loggedIn
        updateUserInterface()
    }

    fun setSubscriptionCardVisibility(show: Boolean) {
        shouldShowSubscriptionCard = show
        updateUserInterface()
    }

    fun setDurationCardVisibility(show: Boolean) {
        shouldShowDurationCard = show
        updateUserInterface()
    }

    @Deprecated("This method has been deprecated")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Acts only on the login request code with RESULT_OK and a true login_success extra. The
        // flag is then re-read from UserManager and the screen redrawn before the profile fetch
        // fills in the details.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val loginSuccess = data?.getBooleanExtra("login_success", false) ?: false

            if (loginSuccess) {
                isLoggedIn = userManager.isLoggedIn()
                updateUserInterface()
                // 登录成功后立即刷新用户信息
                loadUserInfo()
                Toast.makeText(requireContext(), "登录成功", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
