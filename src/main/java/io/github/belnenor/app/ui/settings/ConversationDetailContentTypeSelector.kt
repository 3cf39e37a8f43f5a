/*
 * Turns a per-message content-type function into an index lookup over items; out-of-range indexes
 * throw.
 */
package io.github.belnenor.app.ui.settings

import io.github.belnenor.app.protocol.ForumInboxMessage

internal fun ConversationDetailContentTypeSelector(
    contentType: (ForumInboxMessage) -> Any?,
    items: List<ForumInboxMessage>,
): (Int) -> Any? = { index ->
    val item = items[index]
    contentType(item)
}
