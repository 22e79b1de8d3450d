/*
 * Login request that carries a Google access token and the sending device's details.
 */
package com.lormemex.trans.api.model

data class GoogleLoginRequest(
    val access_token: String,
    val device_info: DeviceInfo
)
