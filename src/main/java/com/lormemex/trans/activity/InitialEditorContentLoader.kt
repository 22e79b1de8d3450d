/*
 * Loads a document into the editor web view, and only afterwards marks the activity's document as
 * initialized.
 */
package com.lormemex.trans.activity

class InitialEditorContentLoader(
    private val activity: SimultaneousInterpretationActivity,
    private val fileName: String,
    private val contentJson: String,
    private val title: String
) {
    fun execute() {
        activity.editorWebView.initializeDocument(fileName, contentJson, title)
        activity.documentInitialized = true
    }
}
