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
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Shared by the tests: one local backend per test JVM, and the app's singletons reset per test. */
object TestSupport {
    const val REDEEM_CODE = "GIFT300"
    const val DEMO_EMAIL = "demo@example.com"
    /** More than one page of the package list: a 45-minute code, then 22 one-minute codes. */
    val PAGE_CODES = listOf("PAGE45") + (1..22).map { "PAGE%02d".format(it) }

    val backend: LocalBackend by lazy {
        // A test class with shadows of its own gets a sandbox, and so a backend, of its own.
        try { startBackend(backendPort()) } catch (e: java.io.IOException) { startBackend(0) }
    }

    private fun startBackend(port: Int) = LocalBackend(mapOf(REDEEM_CODE to 300) + PAGE_CODES.associateWith { if (it == "PAGE45") 2700 else 60 }).also { it.start(port) }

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

    /** A 440 Hz tone at half scale (-9 dBFS RMS), 16 kHz mono PCM16, as the microphone stand-in reads it. */
    fun toneWav(seconds: Int, file: File = File.createTempFile("tone", ".wav").apply { deleteOnExit() }): File {
        val samples = 16000 * seconds
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buffer.putShort((16384 * sin(2 * PI * 440 * i / 16000)).toInt().toShort())
        return file.apply { writeBytes(buffer.array()) }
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
