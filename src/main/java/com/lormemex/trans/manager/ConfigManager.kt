package com.lormemex.trans.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.model.ConfigItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 配置管理器
 */
class ConfigManager private constructor(context: Context) {
    
    /**
     * Holds the config strings and the last-update timestamp in one preferences file, which
     * saveConfigs clears in full on every successful refresh.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val apiService = ApiService.getInstance()
    
    // 配置缓存
    internal val configs = mutableMapOf<String, String>()
    
    companion object {
        private const val TAG = "ConfigManager"
        private const val PREFS_NAME = "app_configs"
        private const val KEY_LAST_UPDATE_TIME = "last_update_time"
        
        @Volatile
        private var instance: ConfigManager? = null
        
        fun getInstance(context: Context): ConfigManager {
            return instance ?: synchronized(this) {
                // Double-checked locking: the volatile field is re-read inside the lock, so
                // concurrent first callers share one instance, built with the application context
                // rather than the caller's context.
                instance ?: ConfigManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * 获取配置项的值
     * @param key 配置项的key
     * @param defaultValue 默认值
     * @return 配置值
     */
    fun getConfig(key: String, defaultValue: String = ""): String {
        // Lookup order is memory cache, then preferences, then the default, so values written to
        // preferences are still found before loadConfigsFromCache has filled the map.
        return configs[key] ?: prefs.getString(key, defaultValue) ?: defaultValue
    }
    
    /**
     * 获取配置项的值（整型）
     * @param key 配置项的key
     * @param defaultValue 默认值
     * @return 配置值
     */
    fun getConfigInt(key: String, defaultValue: Int = 0): Int {
        // The default goes in as text and is parsed back: with default 5 and no stored value, "5"
        // parses to 5; a stored "abc" fails toIntOrNull and also yields 5.
        return getConfig(key, defaultValue.toString()).toIntOrNull() ?: defaultValue
    }
    
    /**
     * 获取配置项的值（布尔型）
     * @param key 配置项的key
     * @param defaultValue 默认值
     * @return 配置值
     */
    fun getConfigBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // Strict parsing accepts only exactly "true" or "false", so a stored "TRUE" or "1" returns
        // the default.
        return getConfig(key, defaultValue.toString()).toBooleanStrictOrNull() ?: defaultValue
    }
    
    /**
     * 刷新配置信息
     * @param completion 完成回调，参数为是否成功
     */
    fun refreshConfigs(completion: ((Boolean) -> Unit)? = null) {
        // The network call runs on the IO dispatcher, while cache writes, logging and the
        // completion callback are switched to Main, so completion always runs on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A non-200 code or a null result counts as failure and leaves both caches
                // unchanged; only a successful response replaces them.
                apiService.getConfigs()
                    .onSuccess { response ->
                        if (response.code == 200 && response.result != null) {
                            val configItems = response.result
                            withContext(Dispatchers.Main) {
                                saveConfigs(configItems)
                                Log.d(TAG, "✅ 配置信息获取成功，共 ${configItems.size} 项")
                                completion?.invoke(true)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                Log.w(TAG, "⚠️ 配置信息获取失败: ${response.message}，继续使用本地缓存")
                                completion?.invoke(false)
                            }
                        }
                    }
                    .onFailure { error ->
                        withContext(Dispatchers.Main) {
                            Log.w(TAG, "⚠️ 配置信息获取失败: ${error.message}，继续使用本地缓存")
                            
                            // 如果本地有缓存，使用缓存
                            if (hasCachedConfigs()) {
                                Log.d(TAG, "📦 使用本地缓存的配置信息（${configs.size} 项）")
                            } else {
                                Log.w(TAG, "⚠️ 没有本地缓存配置，但网络请求失败")
                            }
                            
                            completion?.invoke(false)
                        }
                    }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.w(TAG, "⚠️ 配置信息获取异常: ${e.message}，继续使用本地缓存", e)
                    
                    // 如果本地有缓存，使用缓存
                    if (hasCachedConfigs()) {
                        Log.d(TAG, "📦 使用本地缓存的配置信息（${configs.size} 项）")
                    } else {
                        Log.w(TAG, "⚠️ 没有本地缓存配置，但网络请求异常")
                    }
                    
                    completion?.invoke(false)
                }
            }
        }
    }
    
    /**
     * 保存配置项到本地
     * @param configItems 配置项列表
     */
    private fun saveConfigs(configItems: List<ConfigItem>) {
        // Prefs are cleared too, so keys absent from the new list don't come back from the cache.
        val editor = prefs.edit().clear()
        
        // 清空旧缓存
        configs.clear()
        
        // 保存新配置，同时写入内存缓存和本地缓存
        configItems.forEach { item ->
            configs[item.key] = item.value
            // Each item is written to both caches, so getConfig returns the new value immediately;
            // a duplicate key keeps its last value.
            editor.putString(item.key, item.value)
        }
        
        // 保存更新时间
        editor.putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis())
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
        
        Log.d(TAG, "📦 配置信息已保存到本地缓存")
    }
    
    /**
     * 从本地缓存加载配置
     */
    fun loadConfigsFromCache() {
        // The stored timestamp is a Long, so it is skipped by both the key check and the String
        // check below.
        val allPrefs = prefs.all
        configs.clear()
        
        allPrefs.forEach { (key, value) ->
            // 排除更新时间key
            if (key != KEY_LAST_UPDATE_TIME && value is String) {
                configs[key] = value
            }
        }
        
        Log.d(TAG, "📦 从本地缓存加载了 ${configs.size} 项配置")
    }
    
    /**
     * 获取最后更新时间
     * @return 最后更新时间戳（毫秒）
     */
    fun getLastUpdateTime(): Long {
        // Returns 0 when no refresh has ever been saved, which shouldRefresh treats as needing a
        // refresh.
        return prefs.getLong(KEY_LAST_UPDATE_TIME, 0)
    }
    
    /**
     * 判断是否需要刷新配置
     * @param maxAge 最大缓存时间（毫秒），默认1000毫秒（1秒）
     * @return 需要刷新返回 true，不需要返回 false
     */
    fun shouldRefresh(maxAge: Long = 1000): Boolean {
        val lastUpdateTime = getLastUpdateTime()
        if (lastUpdateTime == 0L) {
            return true // 从未更新过，需要刷新
        }
        
        val timeSinceUpdate = System.currentTimeMillis() - lastUpdateTime
        // With the default maxAge of 1000, an update 1500 ms ago gives 1500 > 1000 and returns
        // true, while exactly 1000 ms ago returns false.
        return timeSinceUpdate > maxAge
    }
    
    /**
     * 检查是否有缓存的配置
     */
    fun hasCachedConfigs(): Boolean {
        // prefs.all also counts the timestamp entry, so a successful save of an empty list still
        // makes this true.
        return configs.isNotEmpty() || prefs.all.isNotEmpty()
    }
}
