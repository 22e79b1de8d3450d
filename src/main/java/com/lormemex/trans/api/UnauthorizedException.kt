/*
 * Exception that carries a numeric statusCode alongside its message.
 */
package com.lormemex.trans.api

class UnauthorizedException(message: String, val statusCode: Int) : Exception(message)
