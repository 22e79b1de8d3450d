/*
 * Code-exchange reply that Gson maps by key; result and error are nullable, so either may be
 * absent.
 */
package com.lormemex.trans.api.model

import com.google.gson.annotations.SerializedName

data class ExchangeCodeResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("result") val result: ExchangeCodeResult?,
    @SerializedName("error") val error: String?
)
