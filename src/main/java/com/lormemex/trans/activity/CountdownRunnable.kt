/*
 * Counts a shared seconds counter down on the send-code button label, reposting itself every
 * second and re-enabling the button once the counter reaches zero.
 */
package com.lormemex.trans.activity

import android.os.Handler
import kotlin.jvm.internal.Ref

internal class CountdownRunnable(
    private val countdown: Ref.IntRef,
    private val activity: LoginActivity,
    private val handler: Handler
) : Runnable {
    override fun run() {
        if (countdown.element > 0) {
            activity.sendCodeButton.text = "${countdown.element}s"
            // Starting from 3, the label reads 3s, 2s, 1s, and the next run restores the idle
            // text.
            countdown.element--
            handler.postDelayed(this, 1000)
        } else {
            activity.sendCodeButton.text = "发送"
            activity.sendCodeButton.isEnabled = true
        }
    }
}
