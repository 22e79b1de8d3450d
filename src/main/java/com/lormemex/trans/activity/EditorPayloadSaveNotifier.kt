package com.lormemex.trans.activity

import kotlin.jvm.internal.Ref

class EditorPayloadSaveNotifier(
    private val activity: SimultaneousInterpretationActivity,
    private val success: Ref.BooleanRef
) {
    fun execute() {
        val editor = activity.editorWebView
        // Reads success when executed, not when this notifier was built.
        editor.notifySaveComplete(success.element)
    }
}
