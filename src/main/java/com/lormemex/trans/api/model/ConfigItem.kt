package com.lormemex.trans.api.model

import com.google.gson.annotations.SerializedName

/**
 * One key/value entry of GET /configs.
 */
data class ConfigItem(
    @SerializedName("key")
    val key: String,
    @SerializedName("value")
    val value: String
)
