package com.lormemex.trans.api.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /user/exchange: the redeem code the user entered.
 */
data class ExchangeCodeRequest(
    @SerializedName("code")
    val code: String
)
