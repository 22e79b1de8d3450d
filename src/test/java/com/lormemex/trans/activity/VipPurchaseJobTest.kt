/*
 * Tests VipPurchaseActivity against the TestSupport backend, with PayTask.payV2 replaced
 * class-wide by the PayTaskPaidInTests shadow, which records the order it receives and answers
 * either through PayTask's own code or with the paid answer. openWithPlans waits until the
 * server's three plans are shown; pay taps subscribe and then one option in the sheet that opens.
 * purchaseJob walks the screen logged out (links and the login redirect), then logged in through
 * cancel, Alipay and WeChat, and last offline, where the cached plans are used. The shadow's flags
 * live in its companion, so setUp resets paid before every test.
 */
package com.lormemex.trans.activity

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.lormemex.trans.R
import com.lormemex.trans.TestSupport
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.manager.ProductCacheManager
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

// One sandbox for all the tests (TestSupport's backend is one per JVM): the shadow is class-wide.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VipPurchaseJobTest.PayTaskPaidInTests::class])
class VipPurchaseJobTest {

    /** Test-only Alipay: keeps the order it is given; answers the stand-in's way, or 9000 once [paid] is set. */
    @Implements(PayTask::class)
    class PayTaskPaidInTests {
        /**
         * The PayTask being shadowed, set by Robolectric; it is handed to the reflector so the
         * StandIn call reaches PayTask's own payV2.
         */
        @RealObject
        lateinit var real: PayTask

        @Implementation
        fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
            order = orderInfo
            // With paid set, a fixed map is returned without calling into PayTask at all.
            return if (paid) mapOf("resultStatus" to "9000", "memo" to "")
            else reflector(StandIn::class.java, real).payV2(orderInfo, showLoading)
        }

        @ForType(PayTask::class)
        interface StandIn {
            @Direct
            fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String>
        }

        companion object {
            @Volatile var paid = false
            @Volatile var order: String? = null
        }
    }

    private val serverTitles = listOf("月度会员", "季度会员", "年度会员")

    @Before
    fun setUp() {
        TestSupport.useBackend()
        // paid sits in the companion and outlives a test, so it is cleared every time.
        PayTaskPaidInTests.paid = false
    }

    private fun open(): VipPurchaseActivity =
        Robolectric.buildActivity(VipPurchaseActivity::class.java).setup().get()

    private val Activity.subscribeButton get() = findViewById<Button>(R.id.subscribeButton)

    /**
     * Only rows currently attached to the RecyclerView are returned, so titles of plans not laid
     * out are not seen.
     */
    private fun Activity.rows(list: Int): List<View> =
        findViewById<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun Activity.planTitles() = rows(R.id.planRecyclerView).map { it.findViewById<TextView>(R.id.titleLabel).text.toString() }

    private fun openWithPlans(): VipPurchaseActivity = open().also { activity ->
        TestSupport.waitUntil { activity.subscribeButton.isEnabled && activity.planTitles() == serverTitles }
        // ¥68 on the button shows that the first plan is the selected one.
        assertEquals("立即开通 ¥68", activity.subscribeButton.text.toString())
    }

    /** Taps subscribe, then the payment option [option] in the sheet that opens. */
    private fun Activity.pay(option: Int) {
        subscribeButton.performClick()
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(option).performClick()
        // The sheet must close as soon as an option is tapped, before payment starts.
        assertFalse(sheet.isShowing)
    }

    /**
     * Null until a successful payment adds the dialog under this tag.
     */
    private fun VipPurchaseActivity.paidDialog() = supportFragmentManager.findFragmentByTag("PaymentSuccessDialog")

    @Test
    fun purchaseJob() {
        val activity = openWithPlans()
        val cached = ProductCacheManager.getInstance(RuntimeEnvironment.getApplication()).getCachedProducts()
        // Opening the screen stores the server's products in ProductCacheManager, in server order.
        assertEquals(listOf("vip_monthly", "vip_quarterly", "vip_yearly"), cached?.map { it.product_id })

        val cards = activity.rows(R.id.planRecyclerView).map {
            // The background's resource id shows which card is drawn as selected: only the first.
            shadowOf(it.findViewById<View>(R.id.cardContentLayout).background).createdFromResId
        }
        val (selected, unselected) = R.drawable.plan_card_background_selected to R.drawable.plan_card_background_unselected
        assertEquals(listOf(selected, unselected, unselected), cards)

        val icons = activity.rows(R.id.featureRecyclerView).map {
            shadowOf(it.findViewById<ImageView>(R.id.iconImageView).drawable).createdFromResId
        }
        assertEquals(listOf(R.drawable.purchase_1, R.drawable.purchase_2, R.drawable.purchase_3,
            R.drawable.purchase_4, R.drawable.purchase_5), icons)

        // Taps a view and returns the next intent Robolectric recorded as started, which also
        // takes it off the queue.
        fun tapAndNext(id: Int) = activity.findViewById<View>(id).performClick()
            .let { shadowOf(activity).nextStartedActivity }
        assertEquals(ContactActivity::class.java.name, tapAndNext(R.id.restoreButton).component?.className)
        tapAndNext(R.id.userAgreementButton).let {
            assertEquals(WebViewActivity::class.java.name, it.component?.className)
            assertEquals("隐私政策", it.getStringExtra("title"))
        }
        tapAndNext(R.id.renewAgreementButton).let {
            assertEquals(WebViewActivity::class.java.name, it.component?.className)
            assertEquals("续费协议", it.getStringExtra("title"))
        }
        // Logged out, subscribing opens the login screen instead of the payment sheet.
        assertEquals(LoginActivity::class.java.name, tapAndNext(R.id.subscribeButton).component?.className)

        TestSupport.logIn(RuntimeEnvironment.getApplication())
        activity.subscribeButton.performClick()
        // Cancel closes the sheet without starting any payment.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelOption).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        activity.pay(R.id.alipayOption)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "支付已取消" }
        // A payment that is not completed shows the cancel toast and enables the button again.
        assertTrue(activity.subscribeButton.isEnabled)
        // The server's order, for the first (selected) plan, reached the SDK.
        val order = URLDecoder.decode(PayTaskPaidInTests.order!!, "UTF-8")
        // The order is passed as the assertion message, so a failure prints what reached the SDK.
        assertTrue(order, order.contains("\"total_amount\":\"68\"") && order.contains("月度会员") && order.contains("&sign="))

        ShadowToast.reset()
        activity.pay(R.id.wechatOption)
        TestSupport.waitUntil { activity.subscribeButton.isEnabled }
        // After the WeChat request is sent the button returns to its normal label.
        assertEquals("立即开通 ¥68", activity.subscribeButton.text.toString())
        // The PayReq was sent: no check failed (each failure shows a toast), and WeChat never answers.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(activity.paidDialog())

        // Server unreachable: the cached plans (server order, unlike the built-in ones) are shown.
        ApiService.baseUrl = "http://127.0.0.1:1"
        // A new screen, so the plans come from the cache written by the first open.
        val offline = open()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "网络错误，已使用缓存数据" }
        assertEquals(serverTitles, offline.planTitles())
        assertEquals("立即开通 ¥68", offline.subscribeButton.text.toString())
    }

    @Test
    fun paidAlipayShowsTheDoneDialog() {
        // Set before the screen opens, so the first payV2 call already gets the paid answer.
        PayTaskPaidInTests.paid = true
        TestSupport.logIn(RuntimeEnvironment.getApplication())
        val activity = openWithPlans()

        activity.pay(R.id.alipayOption)
        // The dialog's view exists only once the fragment transaction has run, so it is polled
        // for.
        TestSupport.waitUntil { activity.paidDialog()?.view != null }
        val message = activity.paidDialog()!!.requireView().findViewById<TextView>(R.id.messageLabel)
        assertEquals("支付完成！", message.text.toString())
    }
}
