/*
 * Keeps the login token, user ID and a JSON copy of the user profile in private shared
 * preferences, through one process-wide instance. Saving a profile writes the ID and the JSON
 * together. Logout removes all three keys, and login state depends only on the token.
 */
package com.lormemex.trans.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lormemex.trans.api.model.UserProfileResult

/**
 * 用户管理类
 * 负责保存和管理用户登录信息
 */
class UserManager private constructor(private val context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        private const val PREFS_NAME = "user_prefs"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_INFO = "user_info"
        
        @Volatile
        private var INSTANCE: UserManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): UserManager {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from both constructing it.
            // The application context is kept so that no activity is retained.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 保存 Token
     */
    fun saveToken(token: String) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getToken already sees the value.
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }
    
    /**
     * 获取 Token
     */
    fun getToken(): String? {
        return prefs.getString(KEY_TOKEN, null)
    }
    
    /**
     * 保存用户信息
     */
    fun saveUserInfo(userInfo: UserProfileResult) {
        val userInfoJson = gson.toJson(userInfo)
        prefs.edit()
            .putString(KEY_USER_ID, userInfo.id)
            .putString(KEY_USER_INFO, userInfoJson)
            .apply()
    }
    
    /**
     * 获取用户信息
     */
    fun getUserInfo(): UserProfileResult? {
        val userInfoJson = prefs.getString(KEY_USER_INFO, null)
        return if (userInfoJson != null) {
            try {
                // Unparseable stored JSON yields null instead of an exception, the same as when no
                // profile is saved.
                gson.fromJson(userInfoJson, UserProfileResult::class.java)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }
    
    /**
     * 获取用户 ID
     */
    fun getUserId(): String? {
        return prefs.getString(KEY_USER_ID, null)
    }
    
    /**
     * 检查是否已登录
     */
    fun isLoggedIn(): Boolean {
        return getToken() != null
    }
    
    /**
     * 清除所有用户信息（登出）
     */
    fun logout() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_INFO)
            .apply()
    }
}
