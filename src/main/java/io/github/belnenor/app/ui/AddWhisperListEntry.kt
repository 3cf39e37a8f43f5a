/*
 * Adds an entry to a whisper list through the callback, then refreshes the shared Compose state
 * with newly loaded lists.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList
import io.github.belnenor.protocol.WhisperTargetEntry

internal suspend fun addWhisperListEntry(
    onAddWhisperListEntry: suspend (String, WhisperTargetEntry) -> Unit,
    list: WhisperList,
    entry: WhisperTargetEntry,
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    whisperLists: androidx.compose.runtime.MutableState<List<WhisperList>>
) {
    onAddWhisperListEntry(list.id, entry)
    // Reloads all lists rather than patching one, so state matches what the callback stored.
    whisperLists.value = onLoadWhisperLists()
}
