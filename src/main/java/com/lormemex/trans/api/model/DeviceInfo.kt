/*
 * Device details sent as the device_info field of both login requests.
 */
package com.lormemex.trans.api.model

data class DeviceInfo(
    val platform: String,
    val device_model: String,
    val device_id: String,
    val os_version: String,
    val app_version: String
)
