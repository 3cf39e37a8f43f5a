/*
 * Maps a list index to an item key by applying the key function to the message stored at that
 * index.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.ChatMessage

internal class ChatDialogItemKey(
    private val key: (Any) -> Any,
    private val items: List<ChatMessage>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
