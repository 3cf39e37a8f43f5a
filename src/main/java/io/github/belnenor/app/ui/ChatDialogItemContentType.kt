/*
 * Maps a list index to a content type by applying contentType to the message at that index.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.ChatMessage

internal class ChatDialogItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<ChatMessage>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
