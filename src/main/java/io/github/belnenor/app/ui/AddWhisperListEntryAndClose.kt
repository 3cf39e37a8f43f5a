/*
 * Adds an entry to a whisper list, reloads every list into the shared Compose state, then clears
 * the pending add request.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList
import io.github.belnenor.protocol.WhisperTargetEntry

internal suspend fun addWhisperListEntryAndClose(
    onAddWhisperListEntry: suspend (String, WhisperTargetEntry) -> Unit,
    list: WhisperList,
    entry: WhisperTargetEntry,
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    whisperLists: androidx.compose.runtime.MutableState<List<WhisperList>>,
    addToWhisperListEntry: androidx.compose.runtime.MutableState<Pair<String, WhisperTargetEntry>?>
) {
    onAddWhisperListEntry(list.id, entry)
    whisperLists.value = onLoadWhisperLists()
    // Cleared last, so the request stays set during the add and reload; if either throws, it is
    // never cleared.
    addToWhisperListEntry.value = null
}
