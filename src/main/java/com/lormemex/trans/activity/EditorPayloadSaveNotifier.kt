/*
 * Hands the save result in the shared flag to the editor web view's completion callback.
 */
package com.lormemex.trans.activity

import kotlin.jvm.internal.Ref

class EditorPayloadSaveNotifier(
    private val activity: SimultaneousInterpretationActivity,
    private val success: Ref.BooleanRef
) {
    fun execute() {
        activity.editorWebView.notifySaveComplete(success.element)
    }
}
