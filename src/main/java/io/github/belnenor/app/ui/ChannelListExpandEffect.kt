package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ChannelRow

/** Expands every channel when nothing is expanded yet, otherwise keeps the current channel expanded. */
internal fun expandChannelListEffect(
    rows: List<ChannelRow>,
    currentChannelId: Int?,
    expandedChannelIds: MutableState<IntArray>,
) {
    when {
        // The branches exclude each other, so a call that fills the empty set never also appends
        // the current channel.
        expandedChannelIds.value.isEmpty() && rows.isNotEmpty() -> {
            expandedChannelIds.value = rows.map { it.channel.id }.toIntArray()
        }
        // Appends only when absent, so ids stay unique; it also runs when rows are empty.
        currentChannelId != null && expandedChannelIds.value.none { it == currentChannelId } -> {
            expandedChannelIds.value = expandedChannelIds.value.plus(currentChannelId)
        }
    }
}
