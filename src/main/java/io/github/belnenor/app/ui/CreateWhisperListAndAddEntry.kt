/*
 * Creates a named whisper list, adds the entry to it and reloads all lists into state; the pending
 * add request is cleared whether or not creation succeeds.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList
import io.github.belnenor.protocol.WhisperTargetEntry

internal suspend fun createWhisperListAndAddEntry(
    onCreateWhisperList: suspend (String) -> WhisperList?,
    name: String,
    onAddWhisperListEntry: suspend (String, WhisperTargetEntry) -> Unit,
    entry: WhisperTargetEntry,
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    whisperLists: androidx.compose.runtime.MutableState<List<WhisperList>>,
    addToWhisperListEntry: androidx.compose.runtime.MutableState<Pair<String, WhisperTargetEntry>?>
) {
    // A null from creation skips the add and the reload, and only clears the pending request
    // before returning.
    val list = onCreateWhisperList(name) ?: run {
        addToWhisperListEntry.value = null
        return
    }
    onAddWhisperListEntry(list.id, entry)
    whisperLists.value = onLoadWhisperLists()
    addToWhisperListEntry.value = null
}
