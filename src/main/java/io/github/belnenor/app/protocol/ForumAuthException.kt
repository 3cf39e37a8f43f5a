/*
 * Exception type for forum authentication failures, optionally wrapping a cause.
 */
package io.github.belnenor.app.protocol

class ForumAuthException(message: String, cause: Throwable? = null) : Exception(message, cause)
