/*
 * Caches a product list as JSON in private shared preferences, with a stamp of the save time, and
 * serves it for 24 hours. saveProducts writes both keys together. getCachedProducts and
 * hasValidCache judge the cache's age from that stamp. Expired or unparsable entries are removed
 * through clearCache.
 */
package com.lormemex.trans.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lormemex.trans.api.model.ProductResult

/**
 * 产品缓存管理器
 * 用于缓存产品列表，使用本地存储（不加密）
 */
class ProductCacheManager private constructor(private val context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    private val gson = Gson()
    
    companion object {
        private const val PREFS_NAME = "product_cache_prefs"
        private const val KEY_PRODUCTS = "products"
        private const val KEY_CACHE_TIME = "cache_time"
        // This is 86,400,000 ms. An entry saved exactly this long ago still counts as valid in
        // both reads.
        private const val CACHE_DURATION = 24 * 60 * 60 * 1000L // 24小时缓存
        
        @Volatile
        private var INSTANCE: ProductCacheManager? = null
        
        fun getInstance(context: Context): ProductCacheManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads from building two
                // instances. Only the application context is kept.
                INSTANCE ?: ProductCacheManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 保存产品列表到缓存
     */
    fun saveProducts(products: List<ProductResult>) {
        val productsJson = gson.toJson(products)
        val cacheTime = System.currentTimeMillis()
        
        prefs.edit()
            .putString(KEY_PRODUCTS, productsJson)
            .putLong(KEY_CACHE_TIME, cacheTime)
            .apply()
    }
    
    /**
     * 获取缓存的产品列表
     * @return 产品列表，如果缓存不存在、已过期或解析失败则返回null
     */
    fun getCachedProducts(): List<ProductResult>? {
        val productsJson = prefs.getString(KEY_PRODUCTS, null) ?: return null
        val cacheTime = prefs.getLong(KEY_CACHE_TIME, 0L)
        
        // 检查缓存是否过期
        if (System.currentTimeMillis() - cacheTime > CACHE_DURATION) {
            clearCache()
            return null
        }
        
        return try {
            // The anonymous TypeToken keeps the List element type, which erasure would otherwise
            // lose.
            val type = object : TypeToken<List<ProductResult>>() {}.type
            gson.fromJson<List<ProductResult>>(productsJson, type)
        } catch (e: Exception) {
            // 解析失败，清除缓存
            clearCache()
            null
        }
    }
    
    /**
     * 检查是否有有效的缓存
     */
    fun hasValidCache(): Boolean {
        val cacheTime = prefs.getLong(KEY_CACHE_TIME, 0L)
        // Checks only the stamp, so this can return true even when the stored JSON would fail to
        // parse.
        if (cacheTime == 0L) return false
        return System.currentTimeMillis() - cacheTime <= CACHE_DURATION
    }
    
    /**
     * 清除缓存
     */
    fun clearCache() {
        prefs.edit()
            .remove(KEY_PRODUCTS)
            .remove(KEY_CACHE_TIME)
            .apply()
    }
}
