/*
 * Exception that carries a numeric error code along with its message.
 */
package com.lannevex.app.api

class SubsonicException(val code: Int, message: String) : Exception(message)
