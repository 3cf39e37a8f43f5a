/*
 * Draws one chat list row by looking up the message at the given index and rendering it as a chat
 * bubble.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.belnenor.protocol.ChatMessage

internal class ChatDialogItemContent(
    private val items: List<ChatMessage>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index at or beyond items.size throws.
        val message = items[index]
        ChatBubble(message)
    }
}
