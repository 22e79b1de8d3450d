/*
 * Lists the four ways to log in: phone or email, each with a code or a password.
 */
package com.lormemex.trans.activity

enum class LoginMode {
    PHONE_CODE,
    PHONE_PASSWORD,
    EMAIL_CODE,
    EMAIL_PASSWORD
}
