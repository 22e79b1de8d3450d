package com.lormemex.trans

import android.content.Context
import android.os.Looper
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.model.CodeLoginRequest
import com.lormemex.trans.api.model.SendCodeRequest
import com.lormemex.trans.manager.UserManager
import com.lormemex.trans.utils.DeviceInfoUtils
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: one local backend per test JVM, and the app's singletons reset per test. */
object TestSupport {
    const val REDEEM_CODE = "GIFT300"
    const val DEMO_EMAIL = "demo@example.com"

    val backend: LocalBackend by lazy {
        // A test class with shadows of its own gets a sandbox, and so a backend, of its own.
        try { startBackend(backendPort()) } catch (e: java.io.IOException) { startBackend(0) }
    }

    private fun startBackend(port: Int) = LocalBackend(mapOf(REDEEM_CODE to 300)).also { it.start(port) }

    /** The port of the setting api.base.url that the build gives the app (any free port without it). */
    private fun backendPort() = System.getProperty("api.base.url")?.substringAfterLast(':')?.toIntOrNull() ?: 0

    /** Points the app at the local backend; call from @Before, before the screen under test starts. */
    fun useBackend() {
        ApiService.baseUrl = backend.baseUrl()
        // The app's singletons keep the first test's application context: start each test afresh.
        listOf(
            "com.lormemex.trans.manager.UserManager" to "INSTANCE",
            "com.lormemex.trans.manager.RecordManager" to "INSTANCE",
            "com.lormemex.trans.manager.RecordInfoManager" to "INSTANCE",
            "com.lormemex.trans.manager.ProductCacheManager" to "INSTANCE",
            "com.lormemex.trans.manager.ConfigManager" to "instance",
            "com.lormemex.trans.manager.LanguageManager" to "instance",
        ).forEach { (name, field) ->
            Class.forName(name).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Logs [email] in through the backend's code login, as LoginActivity does, and keeps the token. */
    fun logIn(context: Context, email: String = DEMO_EMAIL): String = runBlocking {
        val api = ApiService.getInstance()
        api.sendCode(SendCodeRequest(type = "email", email = email)).getOrThrow()
        val code = backend.lastCode(email)
        val reply = api.codeLogin(CodeLoginRequest(type = "email", code = code, email = email,
            device_info = DeviceInfoUtils.buildDeviceInfo(context))).getOrThrow()
        val token = reply.result!!.token
        UserManager.getInstance(context).saveToken(token)
        token
    }

    /** Runs the main looper until [condition] holds, letting background calls finish. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
