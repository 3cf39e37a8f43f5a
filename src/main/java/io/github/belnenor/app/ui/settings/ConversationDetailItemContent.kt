/*
 * Builds a lazy-list item body that looks up the message at each index and draws it with
 * MessageBubble.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.belnenor.app.protocol.ForumInboxMessage

internal fun ConversationDetailItemContent(
    items: List<ForumInboxMessage>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val message = items[index]
    MessageBubble(message)
}
