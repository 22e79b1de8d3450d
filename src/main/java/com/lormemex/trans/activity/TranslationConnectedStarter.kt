/*
 * When a translation session connects, this starts recording, the timer and billing, then switches
 * the UI to its active-session state and logs both ids.
 */
package com.lormemex.trans.activity

class TranslationConnectedStarter(
    private val activity: SimultaneousInterpretationActivity
) {
    fun execute() {
        activity.recordingManager?.startRecording()
        activity.startTimer()
        activity.startBillingManager()
        activity.updateUIForSessionState(true)
        println("首次会话开始完成，会话ID: ${activity.sessionId}, 记录ID: ${activity.currentRecordId}")
    }
}
