/*
 * Seeds RecordManager with records, opens MainActivity and checks the Home history list: rows
 * newest first, their labels, opening a record, deleting it through two dialogs, and what the
 * three cards launch. The second test starts from an empty store and checks that one intro record
 * is made although the list loads twice. Records made without a login are checked on disk under
 * filesDir/Records/public.
 */
package com.lormemex.trans.fragment

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.EditActivity
import com.lormemex.trans.LiveTranslationActivity
import com.lormemex.trans.MainActivity
import com.lormemex.trans.R
import com.lormemex.trans.TestSupport
import com.lormemex.trans.activity.ConversationTranslationActivity
import com.lormemex.trans.activity.SimultaneousInterpretationActivity
import com.lormemex.trans.manager.NoteType
import com.lormemex.trans.manager.RecordManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Home tab's job: the history list, opening and deleting a record, the intro record, the three cards. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp") // a phone-sized screen, so both history rows are laid out
class HomeJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val publicFolder get() = File(app.filesDir, "Records/public")

    @Before
    fun setUp() = TestSupport.useBackend()

    @Test
    fun historyListOpensAndDeletesRecordsAndCardsOpenTheirScreens() {
        val records = RecordManager.getInstance(app)
        // The meeting record is backdated by an hour (3_600_000 ms) so the note made afterwards is
        // newer and lists first; its duration of 125 s must read 02:05 (2 minutes, 5 seconds).
        val (older, newer) = runBlocking {
            val meeting = records.createRecordInfo("会议同传", NoteType.TRANSLATION)
            records.updateRecordInfo(meeting.copy(createdAt = Date(meeting.createdAt.time - 3_600_000)))
            records.updateRecordDuration(meeting.recordId, 125)
            // The backdated record is read back so older holds the updated createdAt the date
            // label is compared with.
            records.getRecordInfo(meeting.recordId)!! to records.createRecordInfo("课堂笔记", NoteType.NOTE)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.historyRecyclerView)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        fun dialog(tag: String): View {
            // Idling runs the pending fragment transaction, so the dialog fragment exists and has
            // a view when looked up.
            shadowOf(Looper.getMainLooper()).idle()
            return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        }
        // Long-pressing the second row opens the action dialog; delete opens the confirmation,
        // whose title is checked before confirming or cancelling.
        fun deleteSecondRow(confirm: Boolean) {
            row(1).performLongClick()
            dialog("HistoryRecordActionDialog").findViewById<View>(R.id.deleteButton).performClick()
            val ask = dialog("DeleteConfirmDialog")
            assertEquals("确认删除", ask.findViewById<TextView>(R.id.titleLabel).text.toString())
            ask.findViewById<View>(if (confirm) R.id.confirmButton else R.id.cancelButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Takes the next started intent off Robolectric's queue and returns its class name.
        fun opened() = shadowOf(activity).nextStartedActivity.component!!.className

        TestSupport.waitUntil { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(listOf("课堂笔记", "会议同传"), listOf(text(0, R.id.titleLabel), text(1, R.id.titleLabel)))
        assertEquals(listOf("笔记", "翻译"), listOf(text(0, R.id.typeLabel), text(1, R.id.typeLabel)))
        assertEquals("02:05", text(1, R.id.durationLabel))
        // Formatted with the same pattern and default locale, so the test holds in any time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(older.createdAt),
            text(1, R.id.dateLabel))

        row(0).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(EditActivity::class.java.name, edit.component!!.className)
        // The row passes its record id to EditActivity as the recordId extra.
        assertEquals(newer.recordId, edit.getStringExtra("recordId"))

        deleteSecondRow(confirm = false)
        // Cancelling must leave the record's folder and both rows.
        assertTrue(File(publicFolder, older.recordId).exists())
        assertEquals(2, list.adapter!!.itemCount)

        deleteSecondRow(confirm = true)
        TestSupport.waitUntil { list.adapter!!.itemCount == 1 }
        // Confirming removes the folder from disk, not just the row.
        assertFalse(File(publicFolder, older.recordId).exists())
        assertEquals("记录已删除", ShadowToast.getTextOfLatestToast())
        assertEquals("课堂笔记", text(0, R.id.titleLabel))

        activity.findViewById<View>(R.id.simultaneousCard).performClick()
        assertEquals(SimultaneousInterpretationActivity::class.java.name, opened())
        activity.findViewById<View>(R.id.liveCard).performClick()
        assertEquals(LiveTranslationActivity::class.java.name, opened())
        activity.findViewById<View>(R.id.dialogCard).performClick()
        assertEquals(ConversationTranslationActivity::class.java.name, opened())
    }

    @Test
    fun emptyStoreGetsOneIntroRecordThoughTheListLoadsTwice() {
        // Built without setup so the callbacks are in place before the fragment's view is created.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Counts the list's refills, so the test waits for both loads (onViewCreated and onResume).
        var refills = 0
        // false limits the callbacks to fragments of this manager, not nested ones.
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    // Views without the history list are skipped by the safe calls.
                    v.findViewById<RecyclerView>(R.id.historyRecyclerView)?.adapter
                        ?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                            // onChanged counts full refills of the list, not item-range updates.
                            override fun onChanged() { refills++ }
                        })
                }
            }, false)
        val activity = controller.setup().get()
        TestSupport.waitUntil { refills == 2 }

        val list = activity.findViewById<RecyclerView>(R.id.historyRecyclerView)
        // Two loads on an empty store must still leave a single intro record, both in the list and
        // as one folder on disk.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("功能介绍", row.findViewById<TextView>(R.id.titleLabel).text.toString())
        val folders = publicFolder.listFiles()!!
        assertEquals(1, folders.size)
        val note = JSONObject(runBlocking { RecordManager.getInstance(app).getNoteContent(folders[0].name) })
        assertEquals("doc", note.getString("type"))
    }
}
