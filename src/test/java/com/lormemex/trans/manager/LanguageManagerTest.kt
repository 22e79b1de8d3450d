/*
 * Checks when LanguageManager refetches its language lists and when it answers from the
 * language_cache_prefs preferences: it fetches when the cache is empty, older than 10 s or saved
 * with another version string, and otherwise uses the cache. reopened backdates the saved time and
 * gets a new manager through TestSupport.useBackend; refresh waits for the callback. Pointing
 * ApiService at an unreachable address shows when the backend is not used.
 */
package com.lormemex.trans.manager

import android.content.Context
import com.lormemex.trans.TestSupport
import com.lormemex.trans.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanguageManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file LanguageManager writes to, read here to see its saved time and version.
     */
    private val cache = app.getSharedPreferences("language_cache_prefs", Context.MODE_PRIVATE)
    private val unreachable = "http://127.0.0.1:1"

    @Before
    fun setUp() = TestSupport.useBackend()

    @Test
    fun fetchesWhenEmptyStaleOrFromAnotherVersionElseUsesTheCache() {
        val fetched = refresh(LanguageManager.getInstance(app))
        assertEquals(true to null, fetched)
        assertEquals(7, LanguageManager.getInstance(app).getConversationLanguages().size)
        assertEquals(7, LanguageManager.getInstance(app).targetLanguages.size)
        assertEquals("1.0.1", cache.getString("language_last_update_version", null))

        // Fresh and of this version: answered from the cache, without the backend.
        val fresh = reopened(ageMs = 5_000)
        ApiService.baseUrl = unreachable
        var answer: Pair<Boolean, String?>? = null
        // No wait is needed: with a fresh cache the callback has already run when refreshLanguages
        // returns.
        fresh.refreshLanguages { ok, error -> answer = ok to error }
        assertEquals(true to null, answer)
        assertEquals(7, LanguageManager.getInstance(app).getConversationLanguages().size)

        // Older than 10 s, or saved by another app version: fetched again.
        val stale = reopened(ageMs = 11_000)
        val before = cache.getLong("language_last_update_time", 0)
        refresh(stale)
        // A new saved time proves the stale cache was fetched again.
        assertNotEquals(before, cache.getLong("language_last_update_time", 0))

        cache.edit().putString("language_last_update_version", "1.0.0").commit()
        // Only 1 s old, yet the different version string forces a fetch, which writes the current
        // version back.
        val otherVersion = reopened(ageMs = 1_000)
        val recent = cache.getLong("language_last_update_time", 0)
        refresh(otherVersion)
        assertNotEquals(recent, cache.getLong("language_last_update_time", 0))
        assertEquals("1.0.1", cache.getString("language_last_update_version", null))
    }

    @Test
    fun aNetworkFailureKeepsTheCachedLists() {
        refresh(LanguageManager.getInstance(app))
        // 60 s old, so a fetch is attempted, and it fails against the unreachable address.
        val manager = reopened(ageMs = 60_000)
        val saved = cache.all.toMap()
        ApiService.baseUrl = unreachable

        refresh(manager)
        assertEquals(7, manager.getConversationLanguages().size)
        assertEquals(7, manager.targetLanguages.size)
        // The failed fetch must leave every saved entry exactly as it was.
        assertEquals(saved, cache.all)
    }

    /** The cache as a later start of the app finds it, last updated [ageMs] ago. */
    private fun reopened(ageMs: Long): LanguageManager {
        // commit writes at once, so the new manager made next reads the backdated time.
        cache.edit().putLong("language_last_update_time", System.currentTimeMillis() - ageMs).commit()
        TestSupport.useBackend()
        return LanguageManager.getInstance(app)
    }

    private fun refresh(manager: LanguageManager): Pair<Boolean, String?> {
        var answer: Pair<Boolean, String?>? = null
        manager.refreshLanguages { ok, error -> answer = ok to error }
        // The callback may come later from a background load, so it is polled for.
        TestSupport.waitUntil { answer != null }
        return answer!!
    }
}
