/*
 * Exception for hoster control failures, keeping an optional underlying cause.
 */
package io.github.belnenor.app.protocol

class HosterControlException(message: String, cause: Throwable? = null) : Exception(message, cause)
