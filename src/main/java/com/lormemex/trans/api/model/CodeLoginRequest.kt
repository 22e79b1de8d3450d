/*
 * Request body for a code login; email and phone are optional.
 */
package com.lormemex.trans.api.model

data class CodeLoginRequest(
    val type: String,
    val code: String,
    val email: String? = null,
    val phone: String? = null,
    val device_info: DeviceInfo
)
