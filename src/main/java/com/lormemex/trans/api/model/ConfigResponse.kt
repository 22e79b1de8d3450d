/*
 * Config reply that Gson maps from the keys code, message and result; message and result may be
 * null.
 */
package com.lormemex.trans.api.model

import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String?,
    @SerializedName("result")
    val result: List<ConfigItem>?
)
