/*
 * Builds a lazy-list item body that draws the conversation at each index as a ConversationRow,
 * whose click hands that same conversation to onOpenConversation.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.belnenor.app.protocol.ForumConversation

internal fun ConversationListItemContent(
    items: List<ForumConversation>,
    onOpenConversation: (ForumConversation) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val conversation = items[index]
    ConversationRow(
        conversation = conversation,
        onClick = { onOpenConversation(conversation) },
    )
}
