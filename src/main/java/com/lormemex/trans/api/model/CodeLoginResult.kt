/*
 * Login result pairing a token string with the user's details.
 */
package com.lormemex.trans.api.model

data class CodeLoginResult(val token: String, val user: UserInfo)
