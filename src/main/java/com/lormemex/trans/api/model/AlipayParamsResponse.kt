/*
 * Response envelope with a numeric code, a message and a nullable AlipayParamsResult.
 */
package com.lormemex.trans.api.model

data class AlipayParamsResponse(
    val code: Int,
    val message: String,
    val result: AlipayParamsResult?
)
