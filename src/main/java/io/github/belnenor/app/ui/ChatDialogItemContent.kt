package io.github.belnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import io.github.belnenor.protocol.ChatMessage

internal class ChatDialogItemContent(
    private val items: List<ChatMessage>,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int
    ) {
        // This must be the same list the key and count came from, or index may fall out of range.
        val message = items[index]
        ChatBubble(message)
    }
}
