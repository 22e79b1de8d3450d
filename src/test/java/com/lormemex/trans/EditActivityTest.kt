/*
 * Robolectric tests for the record editor screen. setUp creates a record titled 周会纪要 with a
 * one-heading note, and open starts EditActivity on its id. The tests then play the page inside
 * the editor's WebView: they finish its load, call the Android bridge from a background thread and
 * read the scripts the screen evaluates. They cover loading and saving the note, toolbar state, a
 * blank id and the audio bar.
 */
package com.lormemex.trans

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.gson.JsonParser
import com.lormemex.trans.activity.EditorTestActivity
import com.lormemex.trans.manager.RecordManager
import com.lormemex.trans.widget.EditorWebView
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewScripts::class])
class EditActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A document with one level-2 heading. Its text 会议要点 is looked for in the script that hands
     * the note to the page.
     */
    private val note = """{"type":"doc","content":[{"type":"heading","attrs":{"level":2,"textAlign":"left"},"content":[{"type":"text","text":"会议要点"}]}]}"""
    private lateinit var records: RecordManager
    private lateinit var recordId: String

    @Before
    fun setUp() {
        TestSupport.useBackend()
        records = RecordManager.getInstance(context)
        // runBlocking makes sure the record and its note exist before any test opens the screen.
        recordId = runBlocking {
            records.createRecordInfo("周会纪要").recordId.also { records.saveNoteContent(it, note) }
        }
    }

    private fun open(id: String = recordId) = Robolectric.buildActivity(EditActivity::class.java,
        Intent(context, EditActivity::class.java).putExtra("recordId", id)).setup().get()

    /** Calls the page's `Android` bridge on a thread of its own, as the WebView does. */
    private fun ShadowWebView.fromPage(json: String) {
        // The test does not refer to the bridge's class, so the method is found by name. join
        // waits until the call has returned.
        val bridge = getJavascriptInterface("Android")
        thread { bridge.javaClass.getMethod("receiveEditorData", String::class.java).invoke(bridge, json) }.join()
    }

    @Test
    fun editsARecordsNoteAndSavesThePagesChanges() {
        // The WebView that holds the page is the first child of EditorWebView.
        val webView = open().findViewById<EditorWebView>(R.id.editorWebView).getChildAt(0) as WebView
        val page = shadowOf(webView)
        assertEquals("file:///android_asset/index.html", page.lastLoadedUrl)
        // Robolectric runs no page, so the test reports the load as finished itself. The screen
        // then evaluates a sendEditorData script that carries the title and the note.
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        TestSupport.waitUntil { page.lastEvaluatedJavascript.orEmpty().contains("sendEditorData") }
        assertTrue(page.lastEvaluatedJavascript.contains("title: \"周会纪要\""))
        assertTrue(page.lastEvaluatedJavascript.contains("会议要点"))

        // The screen takes the page's changes from 500 ms after handing it the note.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val edited = """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"改过的笔记"}]}]}"""
        // fileName carries the record id next to the edited title and content, as the page sends
        // it.
        page.fromPage("""{"title":"周会纪要（改）","content":$edited,"fileName":"$recordId"}""")
        TestSupport.waitUntil { page.lastEvaluatedJavascript.contains("handleSaveComplete(true)") }
        // info.json and note.json sit in the parent of the record's audio folder. note.json is
        // compared as parsed JSON, so spacing in the saved file does not matter.
        val folder = File(records.getAudioFolderPath(recordId)).parentFile
        assertEquals("周会纪要（改）", JSONObject(File(folder, "info.json").readText()).getString("title"))
        assertEquals(JsonParser.parseString(edited), JsonParser.parseString(File(folder, "note.json").readText()))

        // Text that is not JSON must be answered with handleSaveComplete(false) rather than be
        // saved.
        page.fromPage("not json")
        TestSupport.waitUntil { page.lastEvaluatedJavascript.contains("handleSaveComplete(false)") }
    }

    @Test
    fun toolbarTakesThePagesFormatStateOnTheMainThread() {
        val activity = open()
        val page = shadowOf(activity.findViewById<EditorWebView>(R.id.editorWebView).getChildAt(0) as WebView)
        shadowOf(Looper.getMainLooper()).idle()
        val bold = activity.window.decorView.findViewWithTag<View>("bold")
        val idle = bold.background
        val bridge = page.getJavascriptInterface("Android")
        // This is called on another thread, like a page event. The button keeps its idle
        // background until the main looper runs, and only then shows the active drawable.
        thread { bridge.javaClass.getMethod("onEditorStateChange", String::class.java, Boolean::class.java).invoke(bridge, "bold", true) }.join()
        assertSame(idle, bold.background)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.toolbar_button_active_background, shadowOf(bold.background).createdFromResId)
    }

    @Test
    fun editorTestScreenShowsTheLengthOfThePagesContent() {
        val activity = Robolectric.buildActivity(EditorTestActivity::class.java).setup().get()
        val page = shadowOf(activity.findViewById<EditorWebView>(R.id.editorWebView).getChildAt(0) as WebView)
        activity.findViewById<View>(R.id.getContentButton).performClick()
        assertEquals("document.body.innerHTML", page.lastEvaluatedJavascript)
        // evaluateJavascript hands back a JSON-quoted string. The expected 9 is the length of
        // <p>你好</p> without the quotes (3 + 2 + 4), so the screen strips the quotes before
        // counting.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"<p>你好</p>\"")
        assertEquals("内容长度: 9 字符", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBlankRecordIdClosesTheScreen() {
        // A record id made only of a space counts as blank.
        val activity = open(" ")
        assertTrue(activity.isFinishing)
        assertEquals("无法打开记录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showsTheAudioBarOnlyForARecordingAndPlaysIt() {
        var activity = open()
        var bar = activity.findViewById<View>(R.id.audioControlContainer)
        TestSupport.waitUntil { bar.visibility == View.GONE }
        // The keyboard opening and closing again must not bring back a bar with nothing to play.
        val root = activity.findViewById<View>(R.id.rootLayout)
        val keyboard = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800)).build()
        // An 800 px keyboard inset followed by empty insets imitates the keyboard opening and then
        // closing.
        ViewCompat.dispatchApplyWindowInsets(root, keyboard)
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder().build())
        assertEquals(View.GONE, bar.visibility)

        val wav = TestSupport.toneWav(20, File(records.getAudioFolderPath(recordId), "rec.wav"))
        // Registers the file with Robolectric's media player as 20 000 ms long, which the end
        // label shows as 00:20.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(20_000, 0))
        activity = open()
        bar = activity.findViewById(R.id.audioControlContainer)
        TestSupport.waitUntil { activity.findViewById<TextView>(R.id.audioEndLabel).text == "00:20" }
        assertTrue(bar.isShown)
        activity.findViewById<View>(R.id.audioPlayPauseButton).performClick()
        activity.findViewById<View>(R.id.audioForwardButton).performClick()
        // After play and one forward press, the start label reads 00:05, a 5 s skip from the
        // beginning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("00:05", activity.findViewById<TextView>(R.id.audioStartLabel).text)
        // One press of the speed button sets the rate to 1.25x.
        activity.findViewById<View>(R.id.audioSpeedButton).performClick()
        assertEquals("1.25x", activity.findViewById<TextView>(R.id.audioSpeedButton).text)
    }
}
