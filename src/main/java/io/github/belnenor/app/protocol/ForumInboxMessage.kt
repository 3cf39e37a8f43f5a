/*
 * A single inbox message, with isOwn marking messages by the current user.
 */
package io.github.belnenor.app.protocol

data class ForumInboxMessage(
    val id: String,
    val author: String,
    val body: String,
    val isOwn: Boolean,
)
