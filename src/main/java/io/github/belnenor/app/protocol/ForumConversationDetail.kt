/*
 * A conversation together with its message list and whether replying is allowed.
 */
package io.github.belnenor.app.protocol

data class ForumConversationDetail(
    val conversation: ForumConversation,
    val messages: List<ForumInboxMessage>,
    val canReply: Boolean,
)
