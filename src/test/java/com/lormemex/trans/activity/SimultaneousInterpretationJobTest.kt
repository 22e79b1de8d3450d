/*
 * Runs the simultaneous interpretation screen under Robolectric with the WebViewScripts shadow, so
 * every script sent to the editor page is kept in order and can be searched. The tone file named
 * by the agora.stub.wav property becomes the recorded audio. Tests start the screen, wait for
 * two-line block scripts, and read the saved record back through RecordManager. setUp clears the
 * script list before each test and tearDown clears the property after it, so neither leaks into
 * the next test.
 */
package com.lormemex.trans.activity

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.lormemex.trans.R
import com.lormemex.trans.WebViewScripts
import com.lormemex.trans.TestSupport
import com.lormemex.trans.manager.ConfigManager
import com.lormemex.trans.manager.RecordManager
import com.lormemex.trans.manager.RecordStatus
import com.lormemex.trans.widget.EditorWebView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewScripts::class])
class SimultaneousInterpretationJobTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.useBackend()
        // The list is static and shared by all WebViews, so it is cleared to let searches see only
        // this test's scripts.
        WebViewScripts.scripts.clear()
        var loaded = false
        ConfigManager.getInstance(app).refreshConfigs { loaded = it }
        TestSupport.waitUntil { loaded }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        System.clearProperty("agora.stub.wav")
    }

    @Test
    fun recordsTranslatesIntoTheEditorAndCompletesTheRecord() {
        TestSupport.logIn(app)
        val tone = TestSupport.toneWav(seconds = 4)
        System.setProperty("agora.stub.wav", tone.path)
        val activity = Robolectric.buildActivity(SimultaneousInterpretationActivity::class.java).setup().get()
        // The editor widget holds the WebView as its first child.
        val webView = activity.findViewById<EditorWebView>(R.id.editorWebView).getChildAt(0) as WebView
        // The page load is reported by hand. The screen must then send editor data that carries
        // the default title prefix.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/index.html")
        assertTrue(WebViewScripts.scripts.any { "sendEditorData" in it && "同声笔记" in it })

        activity.findViewById<View>(R.id.playPauseButton).performClick()
        // 0.5 s of audio per result, final at 3 s: a block is inserted, updated, and after the
        // final one a new block is inserted.
        fun blocks() = WebViewScripts.scripts.mapNotNull { Regex("type: \"(\\w+TwoLineBlock)\"").find(it)?.groupValues?.get(1) }
        // A second insert shows that the first utterance became final and a new block began.
        // Before that, the first block was inserted once and then updated.
        TestSupport.waitUntil(15_000) { blocks().count { it == "insertTwoLineBlock" } >= 2 }
        assertEquals(listOf("insertTwoLineBlock", "updateLastTwoLineBlock"), blocks().take(2))
        assertTrue(WebViewScripts.scripts.any { "segment 1 3.0 s" in it })

        val records = RecordManager.getInstance(app)
        val record = runBlocking { records.getAllRecordInfos() }.single()
        // Exactly one record exists, its title being the prefix followed by twelve digits. The
        // title also serves as the failure message.
        assertTrue(record.title!!, Regex("同声笔记_\\d{12}").matches(record.title!!))
        // The page reports an edit: title and content go into the record, and the page hears the outcome.
        val page = shadowOf(webView).getJavascriptInterface("Android")
        // The page's Android interface is invoked by reflection, as the page's script would call
        // it, with a JSON title and document.
        page.javaClass.getMethod("receiveEditorData", String::class.java).apply { isAccessible = true }
            .invoke(page, """{"title":"周会","content":{"type":"doc","content":[]}}""")
        TestSupport.waitUntil { WebViewScripts.scripts.any { "handleSaveComplete(true)" in it } }
        assertEquals("周会", runBlocking { records.getRecordInfo(record.recordId) }!!.title)
        // The content object is stored as its own JSON text, separate from the title.
        assertEquals("""{"type":"doc","content":[]}""", runBlocking { records.getNoteContent(record.recordId) })

        // Three more seconds on the screen's clock, each stored in the record; then end and confirm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The label reads minutes:seconds, so 00:03 gives 0 * 60 + 3 = 3. The record's
        // totalDuration must reach that same value.
        val shown = activity.findViewById<TextView>(R.id.recordingTimeLabel).text.split(":")
        val seconds = shown[0].toLong() * 60 + shown[1].toLong()
        assertTrue(seconds >= 3)
        TestSupport.waitUntil { runBlocking { records.getRecordInfo(record.recordId) }!!.totalDuration == seconds }
        activity.findViewById<View>(R.id.endButton).performClick()
        // The positive button confirms the end, and the screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { activity.isFinishing }

        val done = runBlocking { records.getRecordInfo(record.recordId) }!!
        assertEquals(RecordStatus.COMPLETED, done.status)
        assertEquals(seconds, done.totalDuration)
        val wav = File(records.getAudioFolderPath(record.recordId)).listFiles()!!.single().readBytes()
        // The little-endian size at byte 40 of the 44-byte WAV header must equal the bytes after
        // the header.
        val dataSize = ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int
        assertEquals(wav.size - 44, dataSize)
        assertTrue(dataSize >= 3 * 32000)
        // The first 3 * 32000 data bytes must match the tone byte for byte.
        assertArrayEquals(tone.readBytes().copyOfRange(44, 44 + 3 * 32000), wav.copyOfRange(44, 44 + 3 * 32000))
    }

    @Test
    fun resumeAfterAPauseMidUtteranceStartsANewBlock() {
        TestSupport.logIn(app)
        System.setProperty("agora.stub.wav", TestSupport.toneWav(seconds = 3).path)
        val screen = Robolectric.buildActivity(SimultaneousInterpretationActivity::class.java).setup()
        val playPause = screen.get().findViewById<View>(R.id.playPauseButton)
        // from skips scripts sent before that index, so blocks from before the pause are ignored.
        fun blocks(from: Int = 0) = WebViewScripts.scripts.drop(from).filter { "TwoLineBlock\"" in it }

        playPause.performClick()
        TestSupport.waitUntil(15_000) { blocks().isNotEmpty() }
        // Paused after the first 0.5 s of a 3 s utterance: its last result is not final.
        playPause.performClick()
        // Marks where resumed output begins. The 0.5 s result after resuming must arrive as an
        // insert, not as an update of the block left unfinished by the pause.
        val resumedFrom = WebViewScripts.scripts.size
        playPause.performClick()
        TestSupport.waitUntil(15_000) { blocks(resumedFrom).any { "segment 1 0.5 s" in it } }
        val first = blocks(resumedFrom).first { "segment 1 0.5 s" in it }
        assertTrue(first, "insertTwoLineBlock" in first)
        screen.pause().stop().destroy()
    }

    @Test
    fun withoutBalanceStartOffersThePurchase() {
        TestSupport.logIn(app, "nobalance-si@example.com")
        val activity = Robolectric.buildActivity(SimultaneousInterpretationActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.playPauseButton).performClick()
        TestSupport.waitUntil { activity.supportFragmentManager.findFragmentByTag("InsufficientBalanceDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("InsufficientBalanceDialog")!!.requireView()
        assertEquals("余额不足", dialog.findViewById<TextView>(R.id.titleLabel).text)
        // The confirm button opens VipPurchaseActivity, and no record is created.
        dialog.findViewById<Button>(R.id.confirmButton).performClick()
        assertEquals(VipPurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(runBlocking { RecordManager.getInstance(app).getAllRecordInfos() }.isEmpty())
    }
}
