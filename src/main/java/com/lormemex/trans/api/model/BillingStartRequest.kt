/*
 * Request value that pairs a device_id with an integer service_type to start billing.
 */
package com.lormemex.trans.api.model

data class BillingStartRequest(
    val device_id: String,
    val service_type: Int
)
