/*
 * Turns a per-conversation content-type function into an index lookup over items; out-of-range
 * indexes throw.
 */
package io.github.belnenor.app.ui.settings

import io.github.belnenor.app.protocol.ForumConversation

internal fun ConversationListContentTypeSelector(
    contentType: (ForumConversation) -> Any?,
    items: List<ForumConversation>,
): (Int) -> Any? = { index ->
    val item = items[index]
    contentType(item)
}
