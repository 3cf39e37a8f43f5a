/*
 * Error type for inbox failures, holding a message and an optional cause.
 */
package io.github.belnenor.app.protocol

class ForumInboxException(message: String, cause: Throwable? = null) : Exception(message, cause)
