/*
 * Tests where RecordManager stores records on disk and what it reads back: under Records/public
 * without a user id and under Records/<userId> once a profile is saved, the fields of info.json,
 * folders skipped on load, and loads running at once. TestSupport.useBackend gives a fresh
 * RecordManager whose empty cache forces records to be read back from info.json.
 */
package com.lormemex.trans.manager

import com.lormemex.trans.TestSupport
import com.lormemex.trans.api.ApiService
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the Home tab's records rest on: where they live, what info.json holds, which folders count. */
@RunWith(RobolectricTestRunner::class)
class RecordManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val recordsDir get() = File(app.filesDir, "Records")

    @Before
    fun setUp() = TestSupport.useBackend()

    @Test
    fun recordsLiveInTheUsersFolderOrInPublic() = runBlocking {
        val users = UserManager.getInstance(app)
        val records = RecordManager.getInstance(app)
        val guest = records.createRecordInfo("访客记录")
        assertTrue(File(recordsDir, "public/${guest.recordId}/info.json").exists())
        // A new record gets its own folder holding info.json and an empty Audio directory.
        assertTrue(File(recordsDir, "public/${guest.recordId}/Audio").isDirectory)

        // Logged in as the app does it: the profile's id is saved by UserManager.saveUserInfo.
        val token = TestSupport.logIn(app)
        // Saving the profile is what gives getUserId a value; the token alone does not.
        users.saveUserInfo(ApiService.getInstance().getUserProfile(token).getOrThrow().result!!)
        val userId = users.getUserId()!!
        // While logged in only the user's folder is listed, so the public guest record is not
        // seen.
        assertEquals(emptyList<RecordInfo>(), records.getAllRecordInfos())
        val own = records.createRecordInfo("我的记录")
        assertTrue(File(recordsDir, "$userId/${own.recordId}/info.json").exists())
        assertEquals(listOf(own.recordId), records.getAllRecordInfos().map { it.recordId })

        users.logout()
        // After logout the public records are listed again and the user's record is not.
        assertEquals(listOf(guest.recordId), records.getAllRecordInfos().map { it.recordId })
    }

    @Test
    fun infoJsonKeepsDatesTypeStatusAndDurationThroughUpdates() = runBlocking {
        val records = RecordManager.getInstance(app)
        val created = records.createRecordInfo("同传记录", NoteType.TRANSLATION)
        val id = created.recordId
        records.updateRecordInfo(created.copy(createdAt = Date(1_700_000_000_000)))
        records.updateRecordDuration(id, 3725)
        records.updateRecordStatus(id, RecordStatus.COMPLETED)

        val saved = JSONObject(File(recordsDir, "public/$id/info.json").readText())
        // createdAt is written as a UTC ISO-8601 string with whole seconds.
        assertEquals("2023-11-14T22:13:20Z", saved.getString("createdAt"))
        assertEquals("translation", saved.getString("type"))
        assertEquals("completed", saved.getString("status"))
        // The duration is kept as the given count, 3725.
        assertEquals(3725L, saved.getLong("totalDuration"))

        TestSupport.useBackend() // a fresh RecordManager, so the record is read from info.json
        val loaded = RecordManager.getInstance(app).getRecordInfo(id)!!
        assertEquals("同传记录", loaded.title)
        assertEquals(NoteType.TRANSLATION, loaded.type)
        assertEquals(RecordStatus.COMPLETED, loaded.status)
        assertEquals(3725L, loaded.totalDuration)
        assertEquals(Date(1_700_000_000_000), loaded.createdAt)
        // info.json drops milliseconds, so the reread updatedAt is compared with created.updatedAt
        // cut to whole seconds: 1234567 ms becomes 1234000.
        assertTrue(loaded.updatedAt.time >= created.updatedAt.time / 1000 * 1000)
    }

    @Test
    fun foldersWithoutACompleteInfoJsonAreSkipped() = runBlocking {
        val good = RecordManager.getInstance(app).createRecordInfo("完整记录")
        File(recordsDir, "public/no-dates").mkdirs()
        // This folder's info.json lacks the dates, and the next folder has no info.json at all; a
        // fresh manager must list only the complete record.
        File(recordsDir, "public/no-dates/info.json").writeText("""{"recordId":"no-dates","title":"缺少日期"}""")
        File(recordsDir, "public/no-info/Audio").mkdirs()

        TestSupport.useBackend()
        assertEquals(listOf(good.recordId), RecordManager.getInstance(app).getAllRecordInfos().map { it.recordId })
    }

    @Test
    fun loadsRunningAtOnceReadTheSameDates() = runBlocking {
        // The Home tab loads the list twice at once (onViewCreated and onResume), each on an IO thread.
        val dates = (0 until 20).associate {
            val record = RecordManager.getInstance(app).createRecordInfo("记录$it")
            // Twenty records with createdAt one day (86_400_000 ms) apart, so any date read
            // wrongly shows as a mismatch.
            val createdAt = Date(1_600_000_000_000 + it * 86_400_000L)
            RecordManager.getInstance(app).updateRecordInfo(record.copy(createdAt = createdAt))
            record.recordId to createdAt
        }
        repeat(100) {
            TestSupport.useBackend() // an empty cache, so every load parses info.json
            val records = RecordManager.getInstance(app)
            // Four loads of the same manager run at once on IO threads, in each of 100 rounds;
            // every one must return all twenty dates unchanged.
            val loads = List(4) { async(Dispatchers.IO) { records.getAllRecordInfos() } }.awaitAll()
            loads.forEach { list -> assertEquals(dates, list.associate { it.recordId to it.createdAt }) }
        }
    }
}
