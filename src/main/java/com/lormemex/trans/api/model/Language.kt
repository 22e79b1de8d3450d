/*
 * Language model whose text fields are non-null, built from the nullable LanguageResult that is
 * parsed from the language list.
 */
package com.lormemex.trans.api.model

/**
 * The secondary constructor turns any null text field into an empty string, while flag and lanCode
 * stay nullable.
 */
data class Language(
    val code: String,
    val name: String,
    val englishName: String,
    val nativeName: String,
    val chineseName: String,
    val flag: String? = null,
    val lanCode: String? = null
) {
    // 从LanguageResult转换为当前使用的Language类型
    constructor(from: LanguageResult) : this(
        code = from.code ?: "",
        name = from.name ?: "",
        englishName = from.englishName ?: "",
        nativeName = from.nativeName ?: "",
        chineseName = from.chineseName ?: "",
        flag = from.flag,
        lanCode = from.lanCode
    )
}
