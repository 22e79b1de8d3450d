package com.lormemex.trans.data

/**
 * 翻译条目数据类
 */
data class TranslationItem(
    val originalText: String,
    val translatedText: String,
    val timestamp: Long
)
