package com.lormemex.trans

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the local backend and translation stand-in, then MainActivity under Robolectric,
 * the app's host here. Prints the first screen's visible texts and writes a screenshot of it.
 * Run by name only: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class AppStart {

    companion object {
        /** Before the application starts, so that its config refresh reaches the backend. */
        @BeforeClass
        @JvmStatic
        fun startServers() {
            println("Backend and translation stand-in: ${TestSupport.backend.baseUrl()}")
        }
    }

    @Test
    fun start() {
        TestSupport.useBackend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitUntil { true }
        val root = activity.window.decorView

        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString().replace('\n', ' ')
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)

        val png = File("target/start/home.png").absoluteFile
        png.parentFile.mkdirs()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("== First screen (MainActivity, Home) ==")
        texts.forEach { println("  $it") }
        println("Screenshot: $png")
        println("Log in: user tab → 登录, email ${TestSupport.DEMO_EMAIL}; the login code appears in this output")
        println("  as \"[LocalBackend] login code for ...\". Redeem code: ${TestSupport.REDEEM_CODE} (300 s).")
    }
}
