/*
 * Holds payment parameters parsed with Gson, accepting two JSON names for the package value and
 * the signature.
 */
package com.lormemex.trans.api.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills packageValue from "packageValue" or "package", and sign from "sign" or "paySign";
 * partnerId, prepayId and signType are nullable and default to null.
 */
data class PayParams(
    @SerializedName("appId") val appId: String,
    @SerializedName("nonceStr") val nonceStr: String,
    @SerializedName("packageValue", alternate = ["package"]) val packageValue: String,
    @SerializedName("partnerId") val partnerId: String? = null,
    @SerializedName("prepayId") val prepayId: String? = null,
    @SerializedName("sign", alternate = ["paySign"]) val sign: String,
    @SerializedName("signType") val signType: String? = null,
    @SerializedName("timeStamp") val timeStamp: String
)
