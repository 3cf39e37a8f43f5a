/*
 * Turns a per-conversation key function into an index lookup; indexes outside items throw.
 */
package io.github.belnenor.app.ui.settings

import io.github.belnenor.app.protocol.ForumConversation

internal fun ConversationListKeySelector(
    key: (ForumConversation) -> Any,
    items: List<ForumConversation>,
): (Int) -> Any = { index ->
    val item = items[index]
    key(item)
}
