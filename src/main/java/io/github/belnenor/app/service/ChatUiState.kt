package io.github.belnenor.app.service

import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ChatTargetMode

/** The chat of the session: its messages, the open tab and the private conversations. */
data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val activeMode: ChatTargetMode = ChatTargetMode.CHANNEL,
    val activeTargetId: Int = 0,
    val openPrivateChats: List<OpenPrivateChat> = emptyList(),
    val unreadCount: Int = 0,
)

/** A private conversation tab. */
data class OpenPrivateChat(val clientId: Int, val nickname: String)
