/*
 * Immutable state for a forum inbox screen: loading and sending flags, conversations, an optional
 * opened conversation and error text.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.ForumConversation
import io.github.belnenor.app.protocol.ForumConversationDetail

data class ForumInboxUiState(
    val loading: Boolean = false,
    val sending: Boolean = false,
    val conversations: List<ForumConversation> = emptyList(),
    val detail: ForumConversationDetail? = null,
    val error: String? = null,
)
