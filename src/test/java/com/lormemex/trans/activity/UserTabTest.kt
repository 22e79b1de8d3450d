/*
 * Drives the user tab of MainActivity under Robolectric against the TestSupport backend: each test
 * logs in or not, opens the tab through openUserTab and polls with waitFor until background loads
 * have filled the views, then asserts on labels, the clipboard, toasts and the UserManager
 * session. Expected profile text is rebuilt here from the same ApiService answer the tab shows, so
 * it follows whatever the backend serves. Every MainActivity built is kept in screens and torn
 * down after each test. DurationListActivity is built either from the intent MainActivity starts
 * or directly, to check the signed-out and rejected-token paths.
 */
package com.lormemex.trans.activity

import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lormemex.trans.MainActivity
import com.lormemex.trans.R
import com.lormemex.trans.TestSupport
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.model.ExchangeCodeRequest
import com.lormemex.trans.api.model.UserProfileResult
import com.lormemex.trans.dialog.RedeemCodeDialog
import com.lormemex.trans.fragment.UserFragment
import com.lormemex.trans.manager.UserManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class UserTabTest {

    /**
     * Getters rather than stored values: after TestSupport.useBackend each access goes through
     * getInstance again and gets whatever instance it returns at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val users get() = UserManager.getInstance(app)

    /**
     * Filled only by openUserTab; closeScreens tears down every entry, and the offline test uses
     * last() to pause and resume the screen it just opened.
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() = TestSupport.useBackend()

    /** A profile load still in flight would log out and toast in the next test: closing the screens cancels it. */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    @Test
    fun profileShowsTheCardsAndLogoutClearsIt() {
        val token = TestSupport.logIn(app)
        // Fetched directly from ApiService, outside the UI, so the assertions below compare the
        // tab against the backend's own numbers.
        val profile = runBlocking { ApiService.getInstance().getUserProfile(token).getOrThrow().result!! }
        val (main, tab) = openUserTab()
        // Both parts are needed: the name can arrive before the VIP container is laid out, and the
        // VIP labels are read right after; the safe calls keep a missing view from throwing, so
        // the poll simply goes on.
        waitFor { main.text(R.id.userNameLabel) == "演示用户" && main.findViewById<View>(R.id.vipContainer)?.isShown == true }

        assertEquals("UID: ${profile.id}", main.text(R.id.uidLabel))
        main.findViewById<View>(R.id.uidCopyButton).performClick()
        // The copy button must put the bare id, without the UID prefix shown on the label, as the
        // first clip item.
        assertEquals(profile.id, main.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text)

        val benefit = profile.monthly_benefits.first { it.package_type == 1 }
        // Remaining minutes after whole hours; with available = 7500, 7500 % 3600 = 300 and 300 /
        // 60 = 5, so the label reads 2小时5分钟, and with 7200 the minute part is left out entirely.
        val minutes = benefit.available % 3600 / 60
        assertEquals("${benefit.available / 3600}小时" + (if (minutes > 0) "${minutes}分钟" else ""), main.text(R.id.remainingTimeValue))
        // Multiplying by 100 before dividing keeps the integer percentage from dropping to 0: 7500
        // of 36000 gives 750000 / 36000 = 20.
        assertEquals((benefit.available * 100 / benefit.total).toInt(), main.findViewById<ProgressBar>(R.id.vipProgressBar).progress)
        // The expiry is converted to the device zone before taking the date, so an instant close
        // to midnight UTC can fall on a different local day than the one written in vip_date.
        val expiry = OffsetDateTime.parse(profile.vip_date).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        assertEquals("$expiry 到期", main.text(R.id.expirationDateLabel))
        val balance = profile.package_balances.first { it.package_type == 1 }.total_balance
        // Unlike the remaining-time label, the balance always shows minutes, even zero: 3600 gives
        // 1小时0分钟.
        assertEquals("${balance / 3600}小时${balance % 3600 / 60}分钟", main.text(R.id.durationValueLabel))

        (tab.requireView().withText("退出登录")!!.parent as View).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the logout confirmation posted to the main thread before the session is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.findViewById<View>(R.id.loggedOutContainer).isShown)
        assertNull(users.getToken())
        assertNull(users.getUserInfo())
    }

    @Test
    fun offlineRefreshKeepsTheSessionButARejectedTokenLogsOut() {
        TestSupport.logIn(app)
        val (main, _) = openUserTab()
        waitFor { main.text(R.id.userNameLabel) == "演示用户" }
        // ServerSocket(0) binds a free port and use closes it again, so the URL names a local port
        // nothing listens on and every request fails to connect.
        ApiService.baseUrl = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}"
        // Pausing and resuming makes the tab load the profile again, now against the dead address.
        screens.last().pause().resume()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("刷新失败") == true }
        // A failed connection must not end the session: the token, the shown name and the
        // logged-in layout all stay.
        assertNotNull(users.getToken())
        assertEquals("演示用户", main.text(R.id.userNameLabel))
        assertFalse(main.findViewById<View>(R.id.loggedOutContainer).isShown)

        ApiService.baseUrl = TestSupport.backend.baseUrl()
        // With the backend back, the stored token is swapped for one it rejects; the next reload
        // must clear the token and show the logged-out container.
        users.saveToken("expired-token")
        screens.last().pause().resume()
        waitFor { users.getToken() == null && main.findViewById<View>(R.id.loggedOutContainer).isShown }
    }

    @Test
    fun redeemCodeAddsTimeOnce() {
        TestSupport.logIn(app, "redeemer@example.com")
        val (main, tab) = openUserTab()
        // The account's balance must read 0小时0分钟 before the code is redeemed, so the 5 minutes
        // checked later come from this redemption.
        waitFor { main.text(R.id.userNameLabel) == "redeemer" && main.text(R.id.durationValueLabel) == "0小时0分钟" }

        // Taps the row with that label and waits until the dialog fragment is resumed, since it is
        // added through the fragment manager rather than at once; each call returns the fragment
        // found under the tag at that point.
        fun openDialog(): RedeemCodeDialog {
            (tab.requireView().withText("兑换码")!!.parent as View).performClick()
            waitFor { main.supportFragmentManager.findFragmentByTag("RedeemCodeDialog")?.isResumed == true }
            return main.supportFragmentManager.findFragmentByTag("RedeemCodeDialog") as RedeemCodeDialog
        }

        val first = openDialog().requireDialog()
        val confirm = first.findViewById<Button>(R.id.confirmButton)
        confirm.performClick()
        // An empty code is refused locally with a toast, and the button stays enabled.
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast())
        assertTrue(confirm.isEnabled)
        first.findViewById<EditText>(R.id.codeEditText).setText(TestSupport.REDEEM_CODE)
        confirm.performClick()
        // On success the dialog dismisses itself and the tab's duration label picks up the added 5
        // minutes.
        waitFor { !first.isShowing && main.text(R.id.durationValueLabel) == "0小时5分钟" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("兑换成功"))

        val second = openDialog().requireDialog()
        val confirmAgain = second.findViewById<Button>(R.id.confirmButton)
        second.findViewById<EditText>(R.id.codeEditText).setText(TestSupport.REDEEM_CODE)
        confirmAgain.performClick()
        // The button being enabled again is taken as the sign that the second request has been
        // answered.
        waitFor { confirmAgain.isEnabled }
        assertEquals("兑换码已被使用", ShadowToast.getTextOfLatestToast())
        // A code already used leaves the dialog open for another try and the balance unchanged.
        assertTrue(second.isShowing)
        assertEquals("0小时5分钟", main.text(R.id.durationValueLabel))
    }

    @Test
    fun durationListShowsEveryPageOfPackagesAndRefreshes() {
        val token = TestSupport.logIn(app, "pages@example.com")
        runBlocking {
            // Every code in PAGE_CODES is redeemed through the API before any screen opens, so the
            // list holds more packages than fit on one page.
            TestSupport.PAGE_CODES.forEach { ApiService.getInstance().exchangeCode(ExchangeCodeRequest(it), token).getOrThrow() }
        }
        val (main, _) = openUserTab()
        waitFor { main.text(R.id.userNameLabel) == "pages" && main.text(R.id.durationValueLabel) == "1小时7分钟" }
        (main.findViewById<View>(R.id.durationValueLabel).parent as View).performClick()
        // DurationListActivity is built from the intent MainActivity started when the duration row
        // was tapped, so it gets whatever extras that tap put in.
        val list = Robolectric.buildActivity(DurationListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        waitFor { !swipe.isRefreshing && recycler.childCount > 0 }
        assertNotNull(recycler.withText("来源：兑换码"))
        val count = recycler.adapter!!.itemCount
        assertEquals(20, count)

        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, standing in for a pull gesture; this depends on that field's name in
        // the library version used.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Checked at once after onRefresh, before any idling: the refreshing state is set at the
        // moment the listener runs.
        assertTrue(swipe.isRefreshing)
        waitFor { !swipe.isRefreshing }
        // A refresh reloads from the first page, so the count stays 20 instead of growing.
        assertEquals(count, recycler.adapter!!.itemCount)

        // Scrolled to its end, the list loads the next page: the first package redeemed comes last.
        recycler.scrollBy(0, 100_000)
        waitFor { !swipe.isRefreshing && recycler.adapter!!.itemCount == TestSupport.PAGE_CODES.size }
        // A second scroll brings the last rows into view; withText only searches children that are
        // attached, so rows not bound yet cannot be found.
        recycler.scrollBy(0, 100_000)
        waitFor { recycler.withText("剩余 45分钟 / 共 45分钟") != null }
    }

    @Test
    fun durationListClosesWithoutAValidLogin() {
        val signedOut = Robolectric.buildActivity(DurationListActivity::class.java).setup().get()
        // With no token the screen finishes during setup, before any request.
        assertTrue(signedOut.isFinishing)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())

        users.saveToken("expired-token")
        val expired = Robolectric.buildActivity(DurationListActivity::class.java).setup().get()
        // A token that is present but rejected is only found out when the server answers, so the
        // finish is polled for.
        waitFor { expired.isFinishing }
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun userManagerKeepsAndClearsTheSession() {
        // A profile built by hand; only its id and the equality check below matter to this test.
        val info = UserProfileResult(id = "42", username = "user42", email = "a@example.com", country_code = "",
            phone = "", nickname = "小明", avatar = "", is_guest = false, status = 1, is_vip = false,
            package_balances = emptyList(), monthly_benefits = emptyList())
        users.saveToken("token-42")
        users.saveUserInfo(info)

        TestSupport.useBackend() // a new UserManager reads what was kept
        assertTrue(users.isLoggedIn())
        assertEquals("token-42", users.getToken())
        // getUserId comes from the saved profile's id, not from the token.
        assertEquals("42", users.getUserId())
        assertEquals(info, users.getUserInfo())

        users.logout()
        // After logout getToken is not checked here; isLoggedIn, the user id and the saved profile
        // are.
        assertFalse(users.isLoggedIn())
        assertNull(users.getUserId())
        assertNull(users.getUserInfo())
    }

    private fun openUserTab(): Pair<MainActivity, UserFragment> {
        // The controller is added to screens before the tab is tapped, so closeScreens still tears
        // it down if the wait below fails.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()
        main.findViewById<View>(R.id.userTab).performClick()
        // The fragment switch after the tap is not immediate, so the container is polled until it
        // holds a UserFragment.
        waitFor { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UserFragment }
        return main to main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as UserFragment
    }

    /**
     * Returns null when the view is not in the current layout, so waitFor conditions stay false
     * instead of throwing.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly; views
     * that are neither TextView nor ViewGroup, and children not attached, are never matched.
     */
    private fun View.withText(text: String): TextView? = when (this) {
        is TextView -> takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).withText(text) }.firstOrNull()
        else -> null
    }

    /** Lets background calls finish, moving the clock a frame at a time so layouts and posts run. */
    private fun waitFor(condition: () -> Boolean) = TestSupport.waitUntil {
        // Each poll moves the main looper's clock 16 ms before testing the condition again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        condition()
    }
}
