/*
 * Drives the conversation translation screen end to end under Robolectric, against the backend
 * chosen by TestSupport.useBackend. Each test logs in, opens ConversationTranslationActivity
 * (directly or through MainActivity's card), clicks its buttons, then waits on the UI, the
 * recordings folder and the account's available monthly benefit. setUp has to finish first, so
 * configs are loaded and recording is permitted before any screen is built. Rows are read only
 * after layOut forces a measure and layout at a fixed size, so the list has child views to read.
 * Private fields of the activity and the manager are reached by reflection, to drop the socket or
 * read the HTTP dispatcher.
 */
package com.lormemex.trans.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.MainActivity
import com.lormemex.trans.R
import com.lormemex.trans.TestSupport
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.manager.ConfigManager
import com.lormemex.trans.manager.ConversationTranslationManager
import com.lormemex.trans.manager.ConversationTranslationManagerDelegate
import com.lormemex.trans.manager.LanguageManager
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.WebSocket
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ConversationJobTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.useBackend()
        var loaded = false
        // The callback stores the refresh's success flag, so the wait on the next line passes only
        // once a refresh has reported true.
        ConfigManager.getInstance(app).refreshConfigs { loaded = it }
        TestSupport.waitUntil { loaded }
        // Granted before any screen is built, because the start buttons record audio.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every test in this class reads the same five-second tone through this property, and
        // nothing here clears it. The rows expected below (final at 3 s, then a second segment)
        // come from that tone.
        System.setProperty("agora.stub.wav", TestSupport.toneWav(seconds = 5).path)
    }

    @Test
    fun talksInRowsOfBothSidesAndStopEndsTheSession() {
        // The token is reused to read the balance. The value read before the session is compared
        // after stop, to show that the session was charged.
        val token = TestSupport.logIn(app)
        val before = available(token)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.dialogCard).performClick()
        // The card click only records the intent in the shadow. The test builds the activity from
        // that intent, so the screen under test is the one MainActivity asked for.
        val opened = shadowOf(home).nextStartedActivity
        val activity = Robolectric.buildActivity(ConversationTranslationActivity::class.java, opened).setup().get()
        val status = activity.findViewById<TextView>(R.id.statusLabel)

        activity.findViewById<View>(R.id.startStopButton).performClick()
        TestSupport.waitUntil { status.text.toString() == "正在翻译中" }
        // Once the status shows translating, the recordings folder must hold exactly one file.
        // single() fails on zero or several files, and this file is later checked to be deleted on
        // stop.
        val wav = File(app.getExternalFilesDir(null), "recordings").listFiles()!!.single()

        // The stand-in answers every 0.5 s of the tone with the segment so far, final at 3 s; the
        // second segment speaks the other language.
        TestSupport.waitUntil(15_000) { rows(activity).size == 2 }
        // The first row is the user's own speech (zh-CN source, final at 3.0 s). The second is the
        // other side, speaking English.
        val (mine, theirs) = rows(activity)
        assertEquals("[zh-CN] 第1段 3.0秒 响度-9dB", text(mine, R.id.sourceTextLabel))
        assertEquals("[en] segment 1 3.0 s loudness -9 dB", text(mine, R.id.targetTextLabel))
        assertEquals("中文", text(mine, R.id.sourceLanguageLabel))
        // The card's gravity inside its FrameLayout tells the sides apart: END for the user's own
        // rows, START for the other person's.
        assertEquals(Gravity.END, gravity(mine))
        assertTrue(text(theirs, R.id.sourceTextLabel).startsWith("[en] segment 2"))
        assertEquals("英语", text(theirs, R.id.sourceLanguageLabel))
        assertEquals(Gravity.START, gravity(theirs))

        // Back while recording asks first.
        activity.findViewById<View>(R.id.backButton).performClick()
        // The negative button dismisses the question, and the screen keeps running rather than
        // finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(activity.isFinishing)

        // A second click on start/stop ends the session.
        activity.findViewById<View>(R.id.startStopButton).performClick()
        // The status resets at once, while the balance deduction shows up on the server later, so
        // the balance is polled rather than asserted.
        assertEquals("点击开始", status.text.toString())
        assertFalse(wav.exists())
        TestSupport.waitUntil { available(token) < before }

        // The messages stay; the vertical layout shows the target language above (rotatable for
        // the other person) and the source language below.
        activity.findViewById<View>(R.id.layoutModeButton).performClick()
        // Despite the ids, the upper list (verticalSourceRecyclerView) holds the target-language
        // text and the lower one the source text, as the assertions below show.
        val above = activity.findViewById<RecyclerView>(R.id.verticalSourceRecyclerView)
        val below = activity.findViewById<RecyclerView>(R.id.verticalTargetRecyclerView)
        val (upper, lower) = lines(above) to lines(below)
        assertEquals("[en] segment 1 3.0 s loudness -9 dB", upper[0])
        assertTrue(upper[1].startsWith("[en] segment 2"))
        assertEquals("[zh-CN] 第1段 3.0秒 响度-9dB", lower[0])
        assertTrue(lower[1].startsWith("[zh-CN] 第2段"))
        activity.findViewById<View>(R.id.rotateButton).performClick()
        // The rotation is read only after the main looper has advanced 400 ms, so whatever the
        // click posted or animated has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(180f, above.rotation)
    }

    @Test
    fun aDroppedConnectionEndsTheSessionAsStopDoes() {
        val token = TestSupport.logIn(app)
        // Built without an intent, so this screen is not opened through MainActivity.
        val activity = Robolectric.buildActivity(ConversationTranslationActivity::class.java).setup().get()
        // The connection closed by its peer (onClosed), then lost without a close (onFailure).
        listOf<(WebSocket) -> Unit>({ it.close(1001, null) }, { it.cancel() }).forEach { drop ->
            val before = available(token)
            // The balance and row count are read fresh in each pass. The wait below needs a new
            // row whose source text has reached the 1.5 s result, so the socket is open and
            // streaming before it is dropped.
            val shown = rows(activity).size
            activity.findViewById<View>(R.id.startStopButton).performClick()
            TestSupport.waitUntil {
                rows(activity).size > shown && text(rows(activity).last(), R.id.sourceTextLabel).contains(" 1.5")
            }
            // Exactly one recording exists during the session, so the previous pass's file must
            // already be gone.
            val wav = File(app.getExternalFilesDir(null), "recordings").listFiles()!!.single()

            // The manager's private webSocket is taken by reflection and dropped from the client
            // side. The screen must then reset the status, delete the recording and be charged,
            // just as on stop.
            drop(field(field(activity, "conversationTranslationManager")!!, "webSocket") as WebSocket)
            TestSupport.waitUntil { activity.findViewById<TextView>(R.id.statusLabel).text.toString() == "点击开始" }
            assertFalse(wav.exists())
            TestSupport.waitUntil { available(token) < before }
        }
    }

    @Test
    fun aSocketNoLongerTheManagersReportsNothing() {
        val events = mutableListOf<String>()
        val manager = ConversationTranslationManager(app)
        val delegate = ConversationTranslationManagerDelegate::class.java
        // The proxy answers every delegate method and returns null. It records the name without
        // its prefix, so conversationTranslationManagerDidConnect is logged as DidConnect.
        manager.setDelegate(Proxy.newProxyInstance(delegate.classLoader, arrayOf(delegate)) { _, method, _ ->
            events += method.name.removePrefix("conversationTranslationManager"); null
        } as ConversationTranslationManagerDelegate)
        // The waits below use the dispatcher's running-call count: zero once the abandoned
        // handshake is gone, and one once only the second socket is left.
        val calls = (field(manager, "client") as OkHttpClient).dispatcher

        // Disconnected during the handshake, the socket is cancelled rather than opened later.
        manager.connect("pending")
        // Disconnecting before the handshake completes must leave no running call and no
        // connection. events is cleared so that only the reconnect sequence is compared.
        manager.disconnect()
        TestSupport.waitUntil { calls.runningCallsCount() == 0 }
        assertFalse(manager.isCurrentlyConnected())
        events.clear()

        // Reconnected at once: the old socket's close reaches neither the new connection nor the
        // delegate a second time.
        manager.connect("first")
        TestSupport.waitUntil { manager.isCurrentlyConnected() }
        manager.disconnect()
        // Disconnect and reconnect happen back to back, so the first socket's close arrives while
        // the second session is current.
        manager.connect("second")
        TestSupport.waitUntil { manager.isCurrentlyConnected() && calls.runningCallsCount() == 1 }
        // Idling the main looper runs anything posted there, including any late report from the
        // first socket, before events is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("second", manager.getCurrentSessionId())
        // Only one DidDisconnect appears: the explicit one. The first socket's later close adds
        // nothing and leaves the session id at "second".
        assertEquals(listOf("DidConnect", "DidDisconnect", "DidConnect"), events)
        manager.cleanup()
    }

    @Test
    fun openedLoggedOutAsksForLoginThenFinishesOrComesBack() {
        fun open() = Robolectric.buildActivity(ConversationTranslationActivity::class.java).setup()
        // Asserts that the screen asked LoginActivity for a result, and returns that intent, which
        // receiveResult needs to route the answer back.
        fun loginRequest(activity: Activity) = shadowOf(activity).nextStartedActivityForResult.intent.also {
            assertEquals(LoginActivity::class.java.name, it.component!!.className)
        }

        val cancelled = open()
        // A cancelled login must finish the screen. It is then taken through teardown.
        shadowOf(cancelled.get()).receiveResult(loginRequest(cancelled.get()), Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.get().isFinishing)
        cancelled.pause().stop().destroy()

        val controller = open()
        val first = controller.get()
        val request = loginRequest(first)
        // A real login happens before success is reported, so the returning screen finds a
        // session.
        TestSupport.logIn(app)
        shadowOf(first).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("login_success", true))
        // On success the controller ends up holding a new instance. Waiting until get() differs
        // from first shows the screen was replaced, not just resumed.
        TestSupport.waitUntil { controller.get() !== first }
        assertTrue(controller.get().findViewById<View>(R.id.startStopButton).isShown)
    }

    @Test
    fun withoutBalanceStartOffersThePurchase() {
        // This account has no balance on the backend, so start must stop at the
        // InsufficientBalanceDialog.
        TestSupport.logIn(app, "nobalance-conv@example.com")
        val activity = Robolectric.buildActivity(ConversationTranslationActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.startStopButton).performClick()
        TestSupport.waitUntil { activity.supportFragmentManager.findFragmentByTag("InsufficientBalanceDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("InsufficientBalanceDialog")!!.requireView()
        assertEquals("余额不足", dialog.findViewById<TextView>(R.id.titleLabel).text.toString())
        // Nothing started: the status keeps its idle text and start stays enabled.
        assertEquals("点击开始", activity.findViewById<TextView>(R.id.statusLabel).text.toString())
        assertTrue(activity.findViewById<View>(R.id.startStopButton).isEnabled)
    }

    @Test
    fun pickedLanguageIsSavedAndUsedForTheNextConnection() {
        TestSupport.logIn(app)
        val first = Robolectric.buildActivity(ConversationTranslationActivity::class.java).setup()
        // The picker filters the conversation languages, which load asynchronously, so the test
        // waits until they exist.
        TestSupport.waitUntil { LanguageManager.getInstance(app).getConversationLanguages().isNotEmpty() }

        first.get().findViewById<View>(R.id.targetLanguageButton).performClick()
        val picker = dialog(first.get())
        picker.findViewById<EditText>(R.id.searchEditText).setText("日语")
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // layOut turns the single filtered entry into a child view that can be clicked.
        layOut(list)
        assertEquals(1, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()
        TestSupport.waitUntil { first.get().supportFragmentManager.findFragmentByTag("LanguageSelectionDialog") == null }
        // Japanese was chosen as the target, so the swap makes it the source. Destroying the first
        // screen means the next one reads only the saved choice.
        first.get().findViewById<View>(R.id.swapLanguageButton).performClick()
        first.pause().stop().destroy()

        // A new screen starts from the saved (swapped) choice and connects with it.
        val activity = Robolectric.buildActivity(ConversationTranslationActivity::class.java).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.sourceLanguageButton).text.startsWith("日语"))
        activity.findViewById<View>(R.id.startStopButton).performClick()
        TestSupport.waitUntil(10_000) { rows(activity).isNotEmpty() }
        val row = rows(activity).first()
        assertTrue(text(row, R.id.sourceTextLabel).startsWith("[ja] segment 1"))
        assertTrue(text(row, R.id.targetTextLabel).startsWith("[zh-CN] 第1段"))
        // A Japanese source stays on the user's own END side, and the last click stops the
        // session.
        assertEquals(Gravity.END, gravity(row))
        activity.findViewById<View>(R.id.startStopButton).performClick()
    }

    /**
     * Looks the field up only on owner's exact class, not its superclasses, so renaming the field
     * breaks these tests.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Blocks on the profile request. getOrThrow fails the test on an error result, and single()
     * requires exactly one monthly benefit.
     */
    private fun available(token: String): Long = runBlocking {
        ApiService.getInstance().getUserProfile(token).getOrThrow().result!!.monthly_benefits.single().available
    }

    private fun dialog(activity: ConversationTranslationActivity): View {
        TestSupport.waitUntil { activity.supportFragmentManager.findFragmentByTag("LanguageSelectionDialog") != null }
        return (activity.supportFragmentManager.findFragmentByTag("LanguageSelectionDialog") as DialogFragment).requireView()
    }

    /**
     * Returns only the rows laid out within the forced 1080 by 20 000 px area. Rows that do not
     * fit are not children and are missing.
     */
    private fun rows(activity: ConversationTranslationActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.horizontalRecyclerView)
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun layOut(list: RecyclerView) {
        // EXACTLY specs fix the size regardless of content, so every call lays the list out the
        // same way.
        val spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        list.measure(spec, View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20_000)
    }

    private fun lines(list: RecyclerView): List<String> {
        layOut(list)
        // Rows of the vertical lists keep their text in textLabel, unlike the horizontal rows.
        return (0 until list.childCount).map { text(list.getChildAt(it), R.id.textLabel) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * The cast assumes the card sits in a FrameLayout, and fails otherwise.
     */
    private fun gravity(row: View) = (row.findViewById<CardView>(R.id.cardView).layoutParams as FrameLayout.LayoutParams).gravity
}
