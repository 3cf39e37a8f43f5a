/*
 * Turns a per-message key function into an index lookup; indexes outside items throw.
 */
package io.github.belnenor.app.ui.settings

import io.github.belnenor.app.protocol.ForumInboxMessage

internal fun ConversationDetailKeySelector(
    key: (ForumInboxMessage) -> Any,
    items: List<ForumInboxMessage>,
): (Int) -> Any = { index ->
    val item = items[index]
    key(item)
}
