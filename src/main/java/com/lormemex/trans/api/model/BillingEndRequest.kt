/*
 * Request value that holds only the session_id of the billing session to end.
 */
package com.lormemex.trans.api.model

data class BillingEndRequest(
    val session_id: String
)
