/*
 * Holds one translation update: original and translated text, both languages, status, timestamp
 * and a finality flag.
 */
package com.lormemex.trans.manager

data class ConversationTranslationResult(
    val originalText: String,
    val translatedText: String,
    val isFinal: Boolean,
    val status: String,
    val timestamp: String,
    val sourceLanguage: String,
    val translatedLanguage: String
)
