/*
 * Holds the single orderInfo string that makes up the payment parameters.
 */
package com.lormemex.trans.api.model

data class AlipayPayParams(
    val orderInfo: String
)
