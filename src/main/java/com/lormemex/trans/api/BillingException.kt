package com.lormemex.trans.api

import com.lormemex.trans.api.model.BillingHeartbeatResponse

/**
 * 计费接口异常
 */
class BillingException(
    message: String,
    val code: Int,
    val response: BillingHeartbeatResponse
) : Exception(message)
