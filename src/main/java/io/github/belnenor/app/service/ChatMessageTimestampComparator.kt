/*
 * Orders chat messages by timestampMs ascending, so a sort puts the oldest first.
 */
package io.github.belnenor.app.service

import io.github.belnenor.protocol.ChatMessage

internal class ChatMessageTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestampMs, b.timestampMs)
}
