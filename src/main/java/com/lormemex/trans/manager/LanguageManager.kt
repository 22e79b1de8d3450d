/*
 * Keeps the app's source and target language lists in memory and mirrors them as JSON in
 * SharedPreferences, together with the time and app version of the last save. One instance is
 * built through getInstance on the application context, and its init block reloads the saved lists
 * so callers have data before any network call. refreshLanguages reuses the cache when the version
 * is unchanged, the save is under ten seconds old and every entry has both names; otherwise it
 * calls requestLanguagesFromAPI. That method fetches both lists one after the other on an IO
 * coroutine, saves them if either succeeded, and reports on the main dispatcher. The isRequesting
 * flag, shared by both methods, turns away a second refresh until the first finishes.
 */
package com.lormemex.trans.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.model.Language
import com.lormemex.trans.api.model.LanguageListResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语言数据管理器
 * 负责缓存和管理源语言（source）和目标语言（target）列表
 */
class LanguageManager private constructor(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "language_cache_prefs"
        private const val KEY_SOURCE_LANGUAGES = "source_languages"
        private const val KEY_TARGET_LANGUAGES = "target_languages"
        private const val KEY_LAST_UPDATE_TIME = "language_last_update_time"
        private const val KEY_LAST_UPDATE_VERSION = "language_last_update_version"
        
        // 缓存有效期：10秒
        private const val CACHE_VALIDITY_DURATION = 10 * 1000L  // 10秒
        
        @Volatile
        private var instance: LanguageManager? = null
        
        /**
         * Double-checked locking: the second null check inside synchronized stops two threads that
         * both saw null from building two managers; applicationContext keeps the singleton from
         * holding an Activity alive.
         */
        fun getInstance(context: Context): LanguageManager {
            return instance ?: synchronized(this) {
                instance ?: LanguageManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val apiService = ApiService.getInstance()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later refreshes can
     * still launch on it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 源语言列表
    var sourceLanguages: List<Language> = emptyList()
        /**
         * Only this class assigns it, and it always swaps in a whole new list rather than editing
         * the old one.
         */
        private set
    
    // 目标语言列表
    var targetLanguages: List<Language> = emptyList()
        private set
    
    // 最后更新时间（使用可空类型，初始为null）
    private var lastUpdateTime: Long? = null
    
    // 是否正在请求
    private var isRequesting = false
    
    /**
     * Property initializers and init blocks run in textual order, so this must stay below prefs
     * and gson, which loadCachedLanguages uses.
     */
    init {
        // 加载缓存的数据
        loadCachedLanguages()
    }
    
    /**
     * 从 SharedPreferences 加载缓存的语言数据
     */
    private fun loadCachedLanguages() {
        try {
            // 加载源语言列表
            val sourceJson = prefs.getString(KEY_SOURCE_LANGUAGES, null)
            if (sourceJson != null) {
                // The TypeToken carries the full List<Language> type past generic erasure; the
                // elvis below turns a null parse result into an empty list.
                val sourceList = gson.fromJson<List<Language>>(
                    sourceJson,
                    object : TypeToken<List<Language>>() {}.type
                )
                sourceLanguages = sourceList ?: emptyList()
            }
            
            // 加载目标语言列表
            val targetJson = prefs.getString(KEY_TARGET_LANGUAGES, null)
            if (targetJson != null) {
                val targetList = gson.fromJson<List<Language>>(
                    targetJson,
                    object : TypeToken<List<Language>>() {}.type
                )
                targetLanguages = targetList ?: emptyList()
            }
            
            // getLong returns the default 0 when the key is missing, so 0 is read as never saved.
            lastUpdateTime = prefs.getLong(KEY_LAST_UPDATE_TIME, 0)
            // 如果值为0，说明从未更新过，设置为null
            if (lastUpdateTime == 0L) {
                lastUpdateTime = null
            }
            println("✅ 已加载缓存的语言数据 - 源语言: ${sourceLanguages.size} 种, 目标语言: ${targetLanguages.size} 种")
        } catch (e: Exception) {
            println("❌ 加载缓存的语言数据失败: ${e.message}")
            // Both lists are cleared even if only the second parse failed, so the next refresh
            // sees empty data and goes straight to the network.
            sourceLanguages = emptyList()
            targetLanguages = emptyList()
        }
    }
    
    /**
     * 保存语言数据到缓存
     */
    private fun saveLanguagesToCache() {
        try {
            val sourceJson = gson.toJson(sourceLanguages)
            val targetJson = gson.toJson(targetLanguages)
            val currentTime = System.currentTimeMillis()
            val currentVersion = getCurrentAppVersion()
            
            // apply updates the in-memory preferences at once and writes to disk in the
            // background; the version stored here is what refreshLanguages later compares against.
            prefs.edit()
                .putString(KEY_SOURCE_LANGUAGES, sourceJson)
                .putString(KEY_TARGET_LANGUAGES, targetJson)
                .putLong(KEY_LAST_UPDATE_TIME, currentTime)
                .putString(KEY_LAST_UPDATE_VERSION, currentVersion)
                .apply()
            
            lastUpdateTime = currentTime
            println("✅ 语言数据已保存到缓存，版本号: $currentVersion")
        } catch (e: Exception) {
            println("❌ 保存语言数据到缓存失败: ${e.message}")
        }
    }
    
    /**
     * 获取当前应用版本号
     */
    private fun getCurrentAppVersion(): String {
        // A missing versionName and a failed lookup both fall back to "1.0.0", so in either case
        // the saved and current versions still compare equal.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
    
    /**
     * 对话区域使用的语言列表（源语言中 code 与 lanCode 都有效的项）
     */
    fun getConversationLanguages(): List<Language> {
        // Example: an entry with code "en" and lanCode "  " is dropped, because the trimmed
        // lanCode is empty.
        return sourceLanguages.filter { language ->
            // 过滤掉空数据或无效数据
            language.code.isNotEmpty() && language.lanCode != null && language.lanCode.trim().isNotEmpty()
        }
    }
    
    /**
     * 根据语言code查找源语言
     */
    fun findSourceLanguage(code: String): Language? {
        // Returns the first entry whose code matches, or null if none does.
        return sourceLanguages.find { it.code == code }
    }
    
    /**
     * 根据语言code查找目标语言
     */
    fun findTargetLanguage(code: String): Language? {
        return targetLanguages.find { it.code == code }
    }
    
    /**
     * 刷新语言数据（从接口获取）
     * 版本号未变、缓存未过期且数据完整时直接使用缓存
     */
    fun refreshLanguages(completion: (Boolean, String?) -> Unit) {
        // 如果正在请求，直接返回
        if (isRequesting) {
            // This early exit calls completion synchronously on the caller's thread, whereas the
            // network path calls it on the main dispatcher.
            completion(false, "正在请求语言数据，请稍后再试")
            return
        }
        
        val currentVersion = getCurrentAppVersion()
        val savedVersion = prefs.getString(KEY_LAST_UPDATE_VERSION, null)
        
        // 检查版本号是否变化
        val versionChanged = savedVersion != currentVersion
        // On first run savedVersion is null, so this is true and the time-based cache is skipped.
        if (versionChanged) {
            println("🔄 检测到版本号变化（$savedVersion -> $currentVersion），强制刷新语言数据")
        }
        
        // 检查语言数据是否为空
        val isLanguagesEmpty = sourceLanguages.isEmpty() || targetLanguages.isEmpty() || getConversationLanguages().isEmpty()
        // Empty data takes precedence over the version and time checks; no usable conversation
        // language also counts as empty.
        if (isLanguagesEmpty) {
            println("🔄 检测到语言数据为空，强制刷新语言数据（忽略缓存时间）")
            isRequesting = true
            println("📡 开始请求语言数据接口（数据为空，忽略缓存）...")
            requestLanguagesFromAPI(completion)
            return
        }
        
        // 版本号相同且有更新时间时，检查缓存是否过期
        if (!versionChanged && !isLanguagesEmpty && lastUpdateTime != null) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastUpdateTime!! < CACHE_VALIDITY_DURATION) {
                val elapsedSeconds = (currentTime - lastUpdateTime!!) / 1000
                println("✅ 语言数据缓存仍然有效（${elapsedSeconds}秒前更新），无需刷新")
                
                // 检查缓存的语言名称是否完整
                var needsRestore = false
                // One entry with a null or empty nativeName or chineseName in either list is
                // enough to send the request despite a fresh cache.
                sourceLanguages.forEach {
                    if (it.nativeName.isNullOrEmpty() || it.chineseName.isNullOrEmpty()) {
                        needsRestore = true
                    }
                }
                targetLanguages.forEach {
                    if (it.nativeName.isNullOrEmpty() || it.chineseName.isNullOrEmpty()) {
                        needsRestore = true
                    }
                }
                
                if (needsRestore) {
                    println("⚠️ 检测到缓存数据不完整，强制刷新")
                } else {
                    // Synchronous success on the caller's thread; no request is made and
                    // isRequesting is never set.
                    completion(true, null)
                    return
                }
            } else {
                val elapsedSeconds = (currentTime - lastUpdateTime!!) / 1000
                println("🔄 缓存已过期（${elapsedSeconds}秒前更新），需要刷新")
            }
        } else {
            // Reached when the version changed or no save time is known, for example after
            // forceRefreshLanguages.
            println("🔄 需要刷新语言数据 - versionChanged: $versionChanged, isLanguagesEmpty: $isLanguagesEmpty, lastUpdateTime: $lastUpdateTime")
        }
        
        // 标记正在请求
        isRequesting = true
        println("📡 开始请求语言数据接口...")
        
        // 异步请求
        requestLanguagesFromAPI(completion)
    }
    
    /**
     * 从API请求语言数据
     */
    private fun requestLanguagesFromAPI(completion: (Boolean, String?) -> Unit) {
        // These locals are captured by the coroutine; the two requests run one after the other in
        // the same coroutine, so the callbacks never update them at the same time.
        var sourceSuccess = false
        var targetSuccess = false
        var errorMessage: String? = null
        var isNetworkError = false
        
        scope.launch {
            // 请求源语言列表
            println("📤 开始请求源语言接口...")
            // fold handles both outcomes of the returned Result: onSuccess gets the parsed
            // response, onFailure gets the thrown error.
            apiService.getSourceLanguages().fold(
                onSuccess = { response ->
                    println("📥 源语言接口响应 - code: ${response.code}, result数量: ${response.result?.size ?: 0}")
                    if (response.code == 200 && response.result != null) {
                        if (response.result.isNotEmpty()) {
                            val first = response.result[0]
                            println("第一条源语言数据 - code: ${first.code}, name: ${first.name}, nativeName: ${first.nativeName}, chineseName: ${first.chineseName}")
                        }
                        // The list is replaced only for code 200 with a non-null result; an empty
                        // result still replaces it and counts as success.
                        sourceLanguages = response.result.map { Language(it) }
                        sourceSuccess = true
                        println("✅ 源语言数据已更新，共 ${sourceLanguages.size} 种")
                    } else {
                        // This overwrites without a null check, but it is the first place
                        // errorMessage can be set.
                        errorMessage = response.message
                        println("❌ 源语言接口返回错误: ${response.message}")
                    }
                },
                onFailure = { error ->
                    println("❌ 请求源语言失败: ${error.message}")
                    // 检查是否是网络错误
                    if (error.message?.contains("网络", ignoreCase = true) == true ||
                        error.message?.contains("timeout", ignoreCase = true) == true ||
                        error.message?.contains("connection", ignoreCase = true) == true) {
                        // Network errors are detected only by message text, matched
                        // case-insensitively; "Connection reset" matches, while a non-200 response
                        // code never sets this flag.
                        isNetworkError = true
                    }
                    // 保留已有的错误信息，否则使用异常信息
                    if (errorMessage == null) {
                        errorMessage = error.message
                    }
                }
            )
            
            // 请求目标语言列表
            println("📤 开始请求目标语言接口...")
            apiService.getTargetLanguages().fold(
                onSuccess = { response: LanguageListResponse ->
                    println("📥 目标语言接口响应 - code: ${response.code}, result数量: ${response.result?.size ?: 0}")
                    if (response.code == 200 && response.result != null) {
                        if (response.result.isNotEmpty()) {
                            val first = response.result[0]
                            println("第一条目标语言数据 - code: ${first.code}, name: ${first.name}, nativeName: ${first.nativeName}, chineseName: ${first.chineseName}")
                        }
                        targetLanguages = response.result.map { Language(it) }
                        targetSuccess = true
                        println("✅ 目标语言数据已更新，共 ${targetLanguages.size} 种")
                    } else {
                        // Keeps the first error seen, so a source-side message wins over a
                        // target-side one.
                        if (errorMessage == null) {
                            errorMessage = response.message
                        }
                        println("❌ 目标语言接口返回错误: ${response.message}")
                    }
                },
                onFailure = { error ->
                    println("❌ 请求目标语言失败: ${error.message}")
                    // 检查是否是网络错误
                    if (error.message?.contains("网络", ignoreCase = true) == true ||
                        error.message?.contains("timeout", ignoreCase = true) == true ||
                        error.message?.contains("connection", ignoreCase = true) == true) {
                        isNetworkError = true
                    }
                    // 保留已有的错误信息，否则使用异常信息
                    if (errorMessage == null) {
                        errorMessage = error.message
                    }
                }
            )
            
            // 更新状态
            isRequesting = false
            
            // One success is enough; the list that failed keeps its earlier value, and both lists
            // are saved together.
            if (sourceSuccess || targetSuccess) {
                // 至少有一个成功，更新缓存
                lastUpdateTime = System.currentTimeMillis()
                // Runs on the IO thread and records a new save time and the current app version.
                saveLanguagesToCache()
                withContext(Dispatchers.Main) {
                    completion(true, null)
                }
            } else {
                // 两个都失败
                if (isNetworkError) {
                    // 网络不可用：尝试使用缓存数据
                    if (sourceLanguages.isNotEmpty() || targetLanguages.isNotEmpty()) {
                        println("⚠️ 网络不可用，使用缓存的语言数据 - 源语言: ${sourceLanguages.size} 种, 目标语言: ${targetLanguages.size} 种")
                        withContext(Dispatchers.Main) {
                            completion(true, "网络不可用，已使用缓存的语言数据")
                        }
                    } else {
                        println("❌ 网络不可用且无缓存数据")
                        withContext(Dispatchers.Main) {
                            completion(false, "网络连接不可用，且没有可用的缓存数据")
                        }
                    }
                } else {
                    // Non-network failures report false even when cached lists are still in
                    // memory.
                    withContext(Dispatchers.Main) {
                        completion(false, errorMessage ?: "请求语言数据失败")
                    }
                }
            }
        }
    }
    
    /**
     * 强制刷新语言数据（忽略缓存时间）
     */
    fun forceRefreshLanguages(completion: (Boolean, String?) -> Unit) {
        // Clearing the in-memory time and the saved version makes versionChanged true in
        // refreshLanguages, so the cache-age check is skipped; the removal is visible at once
        // because apply updates the in-memory preferences first.
        lastUpdateTime = null
        // 清除版本记录，强制刷新
        prefs.edit().remove(KEY_LAST_UPDATE_VERSION).apply()
        refreshLanguages(completion)
    }
}
