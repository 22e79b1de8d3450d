/*
 * One translation message, with original and translated text, a finality flag and optional error
 * details.
 */
package com.lormemex.trans.manager

data class TranslationResult(
    val type: String,
    val originalText: String,
    val translatedText: String,
    val isFinal: Boolean,
    val timestamp: String,
    val status: String,
    val errorMessage: String? = null,
    val errorCode: String? = null
)
