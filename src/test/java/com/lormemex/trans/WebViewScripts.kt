package com.lormemex.trans

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The editor screens' WebView in the tests: like the platform's, it refuses calls from any thread but
 * the main one, and it keeps every script it runs (ShadowWebView keeps only the last).
 */
@Implements(WebView::class)
class WebViewScripts : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "WebView called off the main thread" }
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}
