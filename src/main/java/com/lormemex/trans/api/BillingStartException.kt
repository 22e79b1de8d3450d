package com.lormemex.trans.api

import com.lormemex.trans.api.model.BillingStartResponse

/**
 * 计费开始异常
 */
class BillingStartException(
    message: String,
    val code: Int,
    val response: BillingStartResponse
) : Exception(message)
