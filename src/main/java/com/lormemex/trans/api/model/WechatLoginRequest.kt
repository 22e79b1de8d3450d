/*
 * Pairs a WeChat authorization code with device info for login.
 */
package com.lormemex.trans.api.model

data class WechatLoginRequest(
    val code: String,                      // 微信授权码
    val device_info: DeviceInfo            // 设备信息
)
