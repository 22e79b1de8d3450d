/*
 * One translation exchange: source and target text, their language codes, an id and a time.
 */
package com.lormemex.trans.activity

import java.util.Date

data class ConversationMessage(
    val id: String,
    var sourceText: String,
    var targetText: String,
    var sourceLanguageCode: String,
    var targetLanguageCode: String,
    val timestamp: Date
)
