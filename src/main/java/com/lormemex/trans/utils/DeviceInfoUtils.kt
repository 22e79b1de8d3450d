/*
 * Collects what a login request sends about the device: a stable device id, the model, the Android
 * release and the app's versionName. buildDeviceInfo gathers them into one DeviceInfo.
 */
package com.lormemex.trans.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.lormemex.trans.api.model.DeviceInfo
import java.util.UUID

/**
 * 设备信息工具：设备ID、型号、系统版本和应用版本
 */
object DeviceInfoUtils {

    private const val PREFS_NAME = "device_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * 获取设备ID
     *
     * ANDROID_ID where the system gives one; otherwise a random id generated once and kept in
     * SharedPreferences, so the same device always reports the same id.
     */
    fun getDeviceId(context: Context): String {
        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A blank ANDROID_ID is treated like a missing one and falls through to the stored id.
        if (!androidId.isNullOrBlank()) return androidId

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The random UUID is written with apply, which saves in the background. Later calls read
        // the stored value and return the same id.
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    /**
     * 获取应用版本号（versionName）
     */
    fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName and a failed package lookup both give the fixed 1.0.0.
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * 获取设备型号
     */
    fun getDeviceModel(): String = Build.MODEL

    /**
     * 获取系统版本号（如 "14"），不带 "Android" 前缀
     */
    fun getOsVersion(): String = Build.VERSION.RELEASE

    /**
     * 构建登录请求所需的设备信息
     */
    fun buildDeviceInfo(context: Context): DeviceInfo {
        return DeviceInfo(
            platform = "android",
            device_model = getDeviceModel(),
            device_id = getDeviceId(context),
            os_version = getOsVersion(),
            app_version = getAppVersion(context)
        )
    }
}
