/*
 * Exchange outcome that Gson maps by key; reward is declared non-null, while success and
 * inviterName are nullable.
 */
package com.lormemex.trans.api.model

import com.google.gson.annotations.SerializedName

data class ExchangeCodeResult(
    @SerializedName("success")
    val success: Boolean? = null,
    @SerializedName("inviterName")
    val inviterName: String? = null,
    @SerializedName("reward")
    val reward: String
)
