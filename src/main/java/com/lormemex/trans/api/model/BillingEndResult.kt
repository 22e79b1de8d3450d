/*
 * Result holding a session_id and a message string, both of them non-null.
 */
package com.lormemex.trans.api.model

data class BillingEndResult(
    val session_id: String,
    val message: String
)
