package com.lormemex.trans.api.model

import com.google.gson.annotations.SerializedName

/**
 * 单个语言信息
 */
data class LanguageResult(
    val code: String?,
    val name: String?,
    @SerializedName("english_name") val englishName: String?,
    @SerializedName("native_name") val nativeName: String?,
    @SerializedName("chinese_name") val chineseName: String?,
    val flag: String? = null,
    @SerializedName("lan_code") val lanCode: String? = null
)
