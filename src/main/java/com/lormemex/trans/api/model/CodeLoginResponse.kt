/*
 * Response to a code login; result is nullable, so callers check it first.
 */
package com.lormemex.trans.api.model

data class CodeLoginResponse(
    val code: Int,
    val message: String,
    val result: CodeLoginResult?
)
