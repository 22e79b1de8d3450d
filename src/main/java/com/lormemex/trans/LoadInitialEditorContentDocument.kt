/*
 * Loads initial content into the editor web view, then flags the document initialized.
 */
package com.lormemex.trans

fun LiveTranslationActivity.loadInitialEditorContentDocument(fileName: String, contentJson: String, title: String) {
        editorWebView.initializeDocument(fileName, contentJson, title)
        documentInitialized = true
    }
