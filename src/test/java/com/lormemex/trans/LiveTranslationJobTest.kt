/*
 * Robolectric tests that drive the live translation screen through its whole session against the
 * shared local backend: a capture grant, system-audio capture, translation results in the editor
 * page and the floating window, pause and resume, billing, and ending. The shadowed AudioManager
 * accepts the playback-capture policy, and the `playing` queue feeds PCM into every AudioRecord
 * read, so `play` decides what the capture hears. `answerCapture` returns a grant that carries a
 * proxy IMediaProjection binder. The helpers read state back from the WebView's last script, the
 * window manager's views and the record store. One test drives TranslationManager directly against
 * a MockWebServer whose handshakes and close replies are held on latches.
 */
package com.lormemex.trans

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.activity.VipPurchaseActivity
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.model.CodeLoginRequest
import com.lormemex.trans.api.model.ExchangeCodeRequest
import com.lormemex.trans.api.model.SendCodeRequest
import com.lormemex.trans.manager.ConfigManager
import com.lormemex.trans.manager.NoteType
import com.lormemex.trans.manager.RecordManager
import com.lormemex.trans.manager.RecordStatus
import com.lormemex.trans.manager.TranslationManager
import com.lormemex.trans.manager.TranslationManagerDelegate
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.service.ScreenCaptureForegroundService
import com.lormemex.trans.utils.DeviceInfoUtils
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LiveTranslationJobTest.PlaybackCaptureAudioManager::class], qualifiers = "w411dp-h891dp-xxhdpi")
class LiveTranslationJobTest {

    /** The device's audio server: it accepts the playback-capture policy that a granted projection registers. */
    @Implements(AudioManager::class)
    class PlaybackCaptureAudioManager : ShadowAudioManager() {
        companion object {
            @JvmStatic
            @Implementation
            fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
                // Gives the policy a registration id and returns 0, AudioManager's success code,
                // so registering the capture policy succeeds.
                policy.setRegistration("playback-capture")
                return 0
            }
        }
    }

    /** What the other apps play: PCM handed to the capture's AudioRecord as it reads. */
    private val playing = LinkedBlockingQueue<ByteArray>()
    /**
     * Set only by `startScreen`; `tearDown` checks whether it was initialised.
     */
    private lateinit var controller: ActivityController<LiveTranslationActivity>
    private val activity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on each access, since `useBackend` clears the app's singletons before every test.
     */
    private val records get() = RecordManager.getInstance(app)

    @Before
    fun setUp() {
        TestSupport.useBackend()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each AudioRecord read waits up to 20 ms for the next queued chunk and returns 0 bytes if
        // none comes, so the capture loop keeps polling through silence. The whole chunk is copied
        // from `offset`, so the reader's buffer must hold 2560 bytes past `offset`.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val chunk = playing.poll(20, TimeUnit.MILLISECONDS) ?: return 0
                    chunk.copyInto(data, offset)
                    return chunk.size
                }
            }
        }
    }

    /** Closes the screen as the system would, so no capture or socket of one test runs into the next. */
    @After
    fun tearDown() {
        // Skipped when a test never opened the screen or has already destroyed it;
        // `liveTranslationFromGrantToEnd` calls this itself, and the check keeps the later @After
        // run from destroying twice.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    /** Loads the configs (the translation socket's address) as the app does at its start, then opens the screen. */
    private fun startScreen(intent: Intent? = null) {
        // The wait must come before `setup()`, since the screen reads the socket address while it
        // starts.
        val configs = ConfigManager.getInstance(app).apply { refreshConfigs() }
        TestSupport.waitUntil { configs.getConfig("translation_api_url").isNotEmpty() }
        controller = Robolectric.buildActivity(LiveTranslationActivity::class.java, intent).setup()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The system's capture dialog answers request 2001; a grant carries the projection's binder, as on a device. */
    private fun startAndAnswerCapture(granted: Boolean) {
        activity.findViewById<View>(R.id.startLiveTranslationButton).performClick()
        answerCapture(granted)
    }

    private fun answerCapture(granted: Boolean) {
        // Fails if the screen did not ask for the capture with request code 2001.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2001, request.requestCode)
        // The projection binder goes into the result only on a grant; a refusal returns
        // RESULT_CANCELED with no data.
        val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection()) })
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            data.takeIf { granted })
        // Advances the main looper's clock by one second so the screen can act on the result.
        idleFor(1000)
    }

    private fun projection(): Binder {
        val binder = Binder()
        // Every IMediaProjection call reaches this handler: `asBinder` returns the binder,
        // `canProjectAudio` and `isValid` return true, methods returning int get 0 and all others
        // get null.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.name) {
                "asBinder" -> binder
                "canProjectAudio", "isValid" -> true
                else -> if (method.returnType == Int::class.javaPrimitiveType) 0 else null
            }
        } as IMediaProjection
        // Lets IMediaProjection.Stub.asInterface find the proxy through queryLocalInterface
        // instead of building a remote proxy.
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
        return binder
    }

    /** [seconds] of a 440 Hz tone (half scale: -9 dBFS RMS), 16 kHz mono PCM16, in 80 ms reads. */
    private fun play(seconds: Double, amplitude: Int = 16384) {
        // 16 kHz mono PCM16 is 32000 bytes a second, so 0.5 s gives 16000 bytes, or 8000 samples.
        val pcm = ByteArray((32000 * seconds).toInt())
        for (i in 0 until pcm.size / 2) {
            // Half of full scale puts the peak at -6 dBFS and a sine's RMS about 3 dB lower, near
            // -9 dBFS; amplitude 8192 is 6 dB lower still, near -15 dBFS.
            val s = (amplitude * sin(2 * PI * 440 * i / 16000)).toInt()
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i] = s.toByte()
            pcm[2 * i + 1] = (s shr 8).toByte()
        }
        // 2560 bytes is 1280 samples, 80 ms at 16 kHz; 0.5 s gives six full chunks and a last one
        // of 640 bytes.
        pcm.toList().chunked(2560).forEach { playing.put(it.toByteArray()) }
    }

    /**
     * The editor page is the first child of the screen's editor container.
     */
    private fun webView() = activity.editorWebView.getChildAt(0) as WebView
    /**
     * An empty string before any script has run, so the `contains` checks simply fail until one
     * has.
     */
    private fun lastScript() = shadowOf(webView()).lastEvaluatedJavascript ?: ""
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shownDialog(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog
    private fun windowViews(): List<View> = WindowManagerGlobal.getInstance().windowViews
    /**
     * The floating window is whichever window view holds the translation list; null once it is
     * closed.
     */
    private fun floatingWindow() = windowViews().firstOrNull { it.findViewById<View>(R.id.translationRecyclerView) != null }
    /**
     * Only rows the RecyclerView has laid out as children are read.
     */
    private fun floatingRows() = floatingWindow()!!.findViewById<RecyclerView>(R.id.translationRecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.translatedText).text.toString() }
    }

    /**
     * Down time, event time and meta state are all 0; only the action and position matter to the
     * views touched.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun liveTranslationFromGrantToEnd() {
        TestSupport.logIn(app)
        // The screen is entered as a user would, from the home card, and opened with the intent
        // the home screen started.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.liveCard).performClick()
        startScreen(shadowOf(home).nextStartedActivity)
        // The test finishes the page load itself, after which the screen sends the editor its
        // data.
        shadowOf(webView()).webViewClient.onPageFinished(webView(), shadowOf(webView()).lastLoadedUrl)
        TestSupport.waitUntil { lastScript().contains("sendEditorData") }
        // The editor receives the record's title as a JSON string.
        assertTrue(lastScript().contains("\"直播翻译\""))
        // The Config tab's swap turns the default zh-CN → en round.
        activity.findViewById<View>(R.id.swapLanguageButton).performClick()
        assertEquals("English", text(R.id.sourceLanguageLabel))
        // With overlay drawing allowed, the small-window button opens the floating window.
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<View>(R.id.smallWindowButton).performClick()
        assertTrue(floatingWindow()!!.isShown)

        // On a fresh install the first start asks for the microphone, which playback capture needs.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<View>(R.id.startLiveTranslationButton).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1003, asked.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(1003, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        answerCapture(granted = true)
        // Waits for the button's label to switch to its running text, which the grant produces.
        TestSupport.waitUntil { text(R.id.startLiveTranslationButton) == "停止直播翻译" }
        idleFor(500)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.configCardView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.liveBadge).visibility)
        assertEquals(ScreenCaptureForegroundService::class.java.name, shadowOf(app).peekNextStartedService()?.component?.className)
        // Starting created one translation record; `single` fails on zero or several.
        val record = runBlocking { records.getRecordInfos(NoteType.TRANSLATION) }.single()

        // What plays reaches the translation socket: its results describe that audio (0.5 s at -9 dB), en → zh-CN.
        play(0.5)
        TestSupport.waitUntil { lastScript().contains("insertTwoLineBlock") }
        // The backend describes the audio it received: 0.5 s at about -9 dB, from English.
        assertTrue(lastScript().contains("original: \"[en] segment 1 0.5 s loudness -9 dB\""))
        idleFor(100)
        // The floating window shows the same result in its list.
        assertEquals(listOf("[zh-CN] 第1段 0.5秒 响度-9dB"), floatingRows())
        // The page stores its document through the bridge, as it does after each change.
        val document = """{"type":"doc","content":[{"type":"twoLineBlock","content":[{"type":"paragraph","content":[{"type":"text","text":"[en] segment 1 0.5 s loudness -9 dB"}]},{"type":"paragraph","content":[{"type":"text","text":"[zh-CN] 第1段 0.5秒 响度-9dB"}]}]}]}"""
        // The editor's JavaScript bridge, named "Android", is called by reflection because only
        // the WebView's shadow exposes it.
        val bridge = shadowOf(webView()).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("receiveEditorData", String::class.java)
            .invoke(bridge, """{"title":"直播翻译","content":$document}""")
        // The document reaches the record store off the main thread, so the test waits for it.
        TestSupport.waitUntil { runBlocking { records.getNoteContent(record.recordId) }.isNotEmpty() }

        // The next partial result updates the same block, also while the window is minimised.
        floatingWindow()!!.findViewById<View>(R.id.minimizeButton).performClick()
        play(0.5)
        // The second 0.5 s lengthens the same segment to 1.0 s, and the page updates the last
        // block instead of inserting one.
        TestSupport.waitUntil { lastScript().contains("updateLastTwoLineBlock") }
        assertTrue(lastScript().contains("translation: \"[zh-CN] 第1段 1.0秒 响度-9dB\""))
        // Closed and opened again from the screen while minimised, the bubble comes back as it was.
        repeat(2) { activity.findViewById<View>(R.id.smallWindowButton).performClick() }
        // Exactly one window view holds the minimised logo after the close and reopen.
        val bubble = windowViews().single { it.findViewById<View>(R.id.minimizedLogo) != null }
        assertEquals(200, bubble.layoutParams.width)
        // A down and up at the same point is a tap, which expands the bubble back to the list.
        touch(bubble, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(bubble, MotionEvent.ACTION_UP, 5f, 5f)
        idleFor(100)
        assertEquals(listOf("[zh-CN] 第1段 1.0秒 响度-9dB"), floatingRows())

        // Advances the screen's clock so the session's time label and the record's duration grow.
        idleFor(3000)
        val shown = text(R.id.recordingTimeLabel)
        activity.findViewById<View>(R.id.endButton).performClick()
        // Confirms ending in the alert that the end button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { activity.isFinishing }
        TestSupport.waitUntil { runBlocking { records.getRecordInfo(record.recordId) }!!.status == RecordStatus.COMPLETED }
        val ended = runBlocking { records.getRecordInfo(record.recordId) }!!
        // The label shows minutes and seconds, so a duration of 4 s reads "00:04"; the format
        // holds while the session stays under a minute.
        assertEquals(shown, "00:%02d".format(ended.totalDuration))
        assertTrue(ended.totalDuration >= 4)
        // The stored note is the document that the bridge handed over, unchanged by ending.
        assertEquals(document, runBlocking { records.getNoteContent(record.recordId) })
        assertEquals(ScreenCaptureForegroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Destroys the screen here so that the floating window's removal can be checked.
        tearDown()
        idleFor(100)
        assertNull(floatingWindow())
    }

    @Test
    fun resumeAfterPauseGoesOnInTheSameRecordWithANewBlock() {
        TestSupport.logIn(app)
        startScreen()
        startAndAnswerCapture(granted = true)
        TestSupport.waitUntil { text(R.id.startLiveTranslationButton) == "停止直播翻译" }
        play(0.5)
        TestSupport.waitUntil { lastScript().contains("insertTwoLineBlock") }
        // Kept to check that resuming starts a new socket session.
        val paused = activity.sessionId

        // Pausing ends the socket session, and the button goes back to its start label.
        activity.findViewById<View>(R.id.playPauseButton).performClick()
        TestSupport.waitUntil { text(R.id.startLiveTranslationButton) == "开始直播翻译" }
        // The foreground service stays: the system ends the projection with it, and the grant gives only one.
        assertNull(shadowOf(app).nextStoppedService)
        activity.findViewById<View>(R.id.startLiveTranslationButton).performClick()
        TestSupport.waitUntil { activity.findViewById<View>(R.id.liveBadge).visibility == View.VISIBLE }
        idleFor(500)
        assertEquals("停止直播翻译", text(R.id.startLiveTranslationButton))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.configCardView).visibility)
        // Resuming opens a new socket session within the same record.
        assertTrue(activity.sessionId != paused)

        // The new socket's first partial result starts a block of its own; the one before the pause stays.
        play(0.5, amplitude = 8192)
        // The quarter-scale tone sits about 6 dB below the first one, so its result names -15 dB.
        TestSupport.waitUntil { lastScript().contains("loudness -15 dB") }
        // The first result of the new session inserts a block; it does not update the one from
        // before the pause.
        assertTrue(lastScript().contains("insertTwoLineBlock"))
        // Resuming adds no record.
        assertEquals(1, runBlocking { records.getRecordInfos(NoteType.TRANSLATION) }.size)
    }

    @Test
    fun floatingWindowResizesFromACornerAndCloses() {
        startScreen()
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<View>(R.id.smallWindowButton).performClick()
        val window = floatingWindow()!!
        val params = window.layoutParams as WindowManager.LayoutParams
        // The floating window opens at 900 × 700 pixels.
        assertEquals(900 to 700, params.width to params.height)

        // The resize button shows the corner handles.
        window.findViewById<View>(R.id.resizeButton).performClick()
        val corner = window.findViewById<View>(R.id.resizeHandleBottomRight)
        assertTrue(corner.isShown)
        // Dragging the bottom-right corner by (+200, +100) grows the window from 900 × 700 to 1100
        // × 800.
        touch(corner, MotionEvent.ACTION_DOWN, 500f, 900f)
        touch(corner, MotionEvent.ACTION_MOVE, 700f, 1000f)
        touch(corner, MotionEvent.ACTION_UP, 700f, 1000f)
        assertEquals(1100 to 800, params.width to params.height)

        window.findViewById<View>(R.id.closeButton).performClick()
        idleFor(100)
        assertNull(floatingWindow())
    }

    @Test
    fun styleTabShowsTheChosenWindowSize() {
        startScreen()
        activity.findViewById<View>(R.id.styleTabButton).performClick()
        idleFor(500)
        // Finds the window-size row by its title text; the row is the title's parent.
        val title = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "窗口大小", View.FIND_VIEWS_WITH_TEXT) }
        val row = title.single().parent as View
        row.performClick()
        // Picks the fourth item of the size list, and the row's value label shows the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        assertEquals("大", row.findViewById<TextView>(R.id.optionValue).text.toString())
    }

    /** Sockets dropped or replaced while opening never open; an old socket's late close leaves the new connection be. */
    @Test
    fun onlyTheCurrentTranslationSocketCounts() {
        // A server that answers handshakes once the latch in [answer] is counted down, and a close once [closeReply] is.
        val answer = AtomicReference(CountDownLatch(1))
        val closeReply = CountDownLatch(1)
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Each handshake blocks the server thread until the current latch is released;
                    // the AtomicReference lets the test hold later handshakes with a fresh latch.
                    answer.get().await()
                    return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            // The close reply waits on its own latch, so the old socket's close
                            // can finish after a new socket has connected.
                            closeReply.await()
                            webSocket.close(1000, null)
                        }
                    })
                }
            }
            start()
        }
        try {
            // The manager drops one scheme from the setting, as with the local backend's.
            ConfigManager.getInstance(app).configs["translation_api_url"] = "ws://ws://127.0.0.1:${server.port}"
            val events = mutableListOf<String>()
            val manager = TranslationManager(app)
            // Records the name of every delegate call, so the test can check that only one connect
            // was reported.
            manager.delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TranslationManagerDelegate::class.java)) { _, method, _ ->
                events.add(method.name); null
            } as TranslationManagerDelegate
            // The manager's sockets that are open or opening.
            val client = TranslationManager::class.java.getDeclaredField("client").apply { isAccessible = true }.get(manager) as OkHttpClient
            // The client's calls in flight, which the test takes as the manager's sockets that are
            // open or opening.
            val sockets = { client.dispatcher.runningCallsCount() }

            // Dropped while opening; then the first of two attempts replaced by the second while opening.
            manager.connectToTranslationService("dropped")
            // Disconnects before the server has answered the handshake; once it answers, no socket
            // may remain.
            manager.disconnectFromTranslationService()
            answer.get().countDown()
            TestSupport.waitUntil { sockets() == 0 }
            // A fresh latch holds the next handshakes again.
            answer.set(CountDownLatch(1))
            manager.connectToTranslationService("replaced")
            // Replaces "replaced" while its handshake is still held; after both are answered only
            // "live" may connect and report.
            manager.connectToTranslationService("live")
            answer.get().countDown()
            TestSupport.waitUntil { sockets() == 1 && events.isNotEmpty() }
            assertEquals(listOf("onTranslationManagerDidConnect"), events)
            assertEquals("live", manager.currentSessionId)

            // Connected anew before the server has answered the last close.
            manager.disconnectFromTranslationService()
            manager.connectToTranslationService("next")
            TestSupport.waitUntil { manager.isCurrentlyConnected() }
            // Releases the old socket's close only after "next" has connected, so the late close
            // must leave the new connection as it is.
            closeReply.countDown()
            TestSupport.waitUntil { sockets() == 1 }
            assertTrue(manager.isCurrentlyConnected())
            assertEquals("next", manager.currentSessionId)
            // Closes the manager's socket before the server shuts down.
            manager.cleanup()
        } finally {
            // Releases both latches in every case, so no server thread stays blocked while the
            // server shuts down.
            answer.get().countDown()
            closeReply.countDown()
            server.shutdown()
        }
    }

    @Test
    fun refusedCaptureStartsNoSession() {
        TestSupport.logIn(app)
        startScreen()
        // A refusal shows a toast and starts neither a session, a service nor a change of the
        // button.
        startAndAnswerCapture(granted = false)
        assertEquals("系统音频捕获权限被拒绝", ShadowToast.getTextOfLatestToast())
        assertNull(activity.sessionId)
        assertEquals("开始直播翻译", text(R.id.startLiveTranslationButton))
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun noBalanceAtStartOffersThePurchase() {
        // This account is expected to have no balance, so the backend refuses the start and the
        // screen shows its dialog.
        TestSupport.logIn(app, "no-balance@example.com")
        startScreen()
        startAndAnswerCapture(granted = true)
        TestSupport.waitUntil { shownDialog("InsufficientBalanceDialog") != null }
        assertNull(activity.sessionId)
        // The dialog's confirm button opens the purchase screen.
        shownDialog("InsufficientBalanceDialog")!!.findViewById<View>(R.id.confirmButton).performClick()
        assertEquals(VipPurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun balanceUsedUpAtAHeartbeatStopsTheSession() {
        // A backend of this test's own, with a code worth one second; the backend bills wall-clock seconds.
        val backend = LocalBackend(mapOf("ONESECOND" to 1)).apply { start(0) }
        try {
            // Points the app at this backend; the finally block returns it to the shared one.
            ApiService.baseUrl = backend.baseUrl()
            val token = runBlocking {
                val api = ApiService.getInstance()
                api.sendCode(SendCodeRequest(type = "email", email = "brief@example.com")).getOrThrow()
                val login = api.codeLogin(CodeLoginRequest(type = "email", code = backend.lastCode("brief@example.com"),
                    email = "brief@example.com", device_info = DeviceInfoUtils.buildDeviceInfo(app))).getOrThrow()
                // Redeems the one-second code on the new account before the screen starts.
                login.result!!.token.also { api.exchangeCode(ExchangeCodeRequest("ONESECOND"), it).getOrThrow() }
            }
            UserManager.getInstance(app).saveToken(token)
            startScreen()
            startAndAnswerCapture(granted = true)
            TestSupport.waitUntil { text(R.id.startLiveTranslationButton) == "停止直播翻译" }
            // Sleeps past the single second on the backend's wall clock, so the next heartbeat
            // finds no balance left.
            Thread.sleep(1100) // the balance runs out by the backend's clock

            // The heartbeat's 30 s schedule runs on an executor of its own, not the looper: run its tick now.
            (LiveTranslationActivity::class.java.getDeclaredField("billingRunnable").apply { isAccessible = true }
                .get(activity) as Runnable).run()
            TestSupport.waitUntil { shownDialog("InsufficientBalanceDialog") != null }
            assertEquals("剩余时长已用完，会话已结束",
                shownDialog("InsufficientBalanceDialog")!!.findViewById<TextView>(R.id.messageLabel).text.toString())
            // The session stops: the live badge hides and the capture service is stopped.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.liveBadge).visibility)
            assertEquals(ScreenCaptureForegroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
            // The projection ended with its service, and a grant gives only one: going on asks for a new one.
            activity.findViewById<View>(R.id.startLiveTranslationButton).performClick()
            // Starting again makes a new capture request, code 2001.
            assertEquals(2001, shadowOf(activity).nextStartedActivityForResult?.requestCode)
        } finally {
            ApiService.baseUrl = TestSupport.backend.baseUrl()
            backend.shutdown()
        }
    }
}
