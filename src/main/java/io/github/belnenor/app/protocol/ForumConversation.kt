/*
 * Summary of one forum conversation, holding its preview text and unread flag.
 */
package io.github.belnenor.app.protocol

data class ForumConversation(
    val id: String,
    val title: String,
    val peerName: String,
    val preview: String,
    val unread: Boolean,
    val openUrl: String,
)
