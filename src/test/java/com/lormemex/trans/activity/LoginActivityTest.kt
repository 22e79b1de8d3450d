/*
 * Exercises the login screen under Robolectric: email-code login started from MainActivity's user
 * tab, the WeChat and Google paths, and the form's local and server checks. Each success is
 * checked through the result LoginActivity sets before finishing: RESULT_OK with a token equal to
 * the one UserManager now holds. setUp runs before each test and resets two process-wide
 * singletons left behind by earlier tests. waitFor polls while advancing the main looper, because
 * answers come from background calls and are handled on the main thread.
 */
package com.lormemex.trans.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.lormemex.trans.MainActivity
import com.lormemex.trans.R
import com.lormemex.trans.TestSupport
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.manager.WeChatManager
import com.lormemex.trans.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.useBackend()
        // WeChatManager keeps the API (and the application) of the test that first made it, and
        // LocalBroadcastManager the receivers of earlier tests' screens, which are never destroyed.
        WeChatManager::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(null, null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun codeLoginFromUserTabShowsTheUser() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.userTab).performClick()
        // The tab fills in asynchronously and the label may not exist yet, hence the null-safe
        // check.
        waitFor { main.findViewById<View>(R.id.loginLabel)?.isShown == true }
        main.findViewById<View>(R.id.loginLabel).performClick()
        // The same request intent later carries the result back to main.
        val request = shadowOf(main).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        assertEquals("邮箱验证码登录", login.findViewById<TextView>(R.id.titleLabel).text.toString())

        val email = "reader@example.com"
        val send = login.findViewById<Button>(R.id.sendCodeButton)
        login.findViewById<EditText>(R.id.emailEditText).setText(email)
        send.performClick()
        // The countdown starts at 60 s. It is still disabled after 58 more seconds, and after 61
        // in all it shows the send label and is enabled again.
        waitFor { send.text.toString() == "60s" }
        assertFalse(send.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58))
        assertFalse(send.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("发送", send.text.toString())
        assertTrue(send.isEnabled)

        // The code is the one the backend last sent to this address.
        login.findViewById<EditText>(R.id.codeEditText).setText(TestSupport.backend.lastCode(email))
        login.findViewById<CheckBox>(R.id.agreementCheckBox).isChecked = true
        login.findViewById<View>(R.id.loginButton).performClick()
        waitFor { login.isFinishing }
        val result = shadowOf(login).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(result.getBooleanExtra("login_success", false))
        // The username is the address's local part, reader.
        assertEquals("reader", result.getStringExtra("username"))
        assertEquals(UserManager.getInstance(app).getToken(), result.getStringExtra("token"))

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result)
        // Delivering the result makes the user tab show the logged-in view, with the UID built
        // from the result's user_id.
        waitFor { main.findViewById<TextView>(R.id.userNameLabel).text.toString() == "reader" }
        assertTrue(main.findViewById<View>(R.id.loggedInContainer).isShown)
        assertEquals("UID: " + result.getStringExtra("user_id"), main.findViewById<TextView>(R.id.uidLabel).text.toString())
    }

    @Test
    fun wechatLoginAnswersThroughWXEntryActivity() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The click starts WXEntryActivity on the application. Created from that intent, it
        // finishes at once, and the login screen then finishes with a token.
        login.findViewById<View>(R.id.wechatLoginButton).performClick()

        val answer = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, answer.component?.className)
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, answer).create().get()
        assertTrue(entry.isFinishing)

        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val token = shadowOf(login).resultIntent.getStringExtra("token")
        assertTrue(!token.isNullOrEmpty() && token == UserManager.getInstance(app).getToken())
    }

    @Test
    fun googleLoginTakesTheSignInResult() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The active network gets internet and validated capabilities, so the Google path sees a
        // working connection before launching sign-in.
        val connectivity = login.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val google = login.findViewById<View>(R.id.googleLoginButton)

        google.performClick()
        val cancelled = shadowOf(login).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, cancelled.intent.action)
        // A cancelled sign-in only shows a toast, and the screen stays open for another try.
        shadowOf(login).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("登录已取消", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)

        google.performClick()
        val signedIn = shadowOf(login).nextStartedActivityForResult
        // A distinct server auth code for each run.
        shadowOf(login).receiveResult(signedIn.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "server-auth-" + System.nanoTime()))
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(UserManager.getInstance(app).getToken(), shadowOf(login).resultIntent.getStringExtra("token"))
    }

    @Test
    fun formChecksStopBadInput() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = login.findViewById<EditText>(R.id.emailEditText)
        val code = login.findViewById<EditText>(R.id.codeEditText)
        val agreement = login.findViewById<CheckBox>(R.id.agreementCheckBox)
        val loginButton = login.findViewById<Button>(R.id.loginButton)
        val send = login.findViewById<Button>(R.id.sendCodeButton)

        // Agreement unticked: the dialog offers to tick it.
        email.setText("someone@example.com")
        code.setText("123456")
        loginButton.performClick()
        // With the agreement unticked, login opens an AlertDialog. Its positive button ticks the
        // box, which is visible after the main looper idles.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(agreement.isChecked)

        email.setText("not-an-email")
        // A malformed address is refused locally, so no countdown starts and send stays enabled.
        send.performClick()
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast())
        assertTrue(send.isEnabled)

        email.setText("someone@example.com")
        code.setText("12345")
        loginButton.performClick()
        // Five digits fail the six-digit check before any request.
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast())

        // A code the server refuses: its message is shown and the button comes back.
        code.setText("000000")
        loginButton.performClick()
        // The button is disabled while the request runs, so its return marks the end of the
        // request.
        waitFor { loginButton.isEnabled }
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)

        // Phone mode (its switch is hidden, as the code leaves it).
        login.findViewById<View>(R.id.phoneLoginButton).performClick()
        // This number fails the phone check, so send stays enabled.
        login.findViewById<EditText>(R.id.phoneEditText).setText("12345678901")
        send.performClick()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        assertTrue(send.isEnabled)
    }

    /** Lets background calls finish, moving the clock a frame at a time so layouts and posts run. */
    private fun waitFor(condition: () -> Boolean) = TestSupport.waitUntil {
        // Each poll moves the fake clock 16 ms, so countdowns and other timers also advance during
        // long waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        condition()
    }
}
