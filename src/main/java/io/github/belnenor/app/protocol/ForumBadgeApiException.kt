/*
 * Error raised for every badge API failure, carrying a readable message and optional cause.
 */
package io.github.belnenor.app.protocol

class ForumBadgeApiException(message: String, cause: Throwable? = null) : Exception(message, cause)
