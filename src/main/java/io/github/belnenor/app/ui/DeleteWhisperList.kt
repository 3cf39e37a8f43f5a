/*
 * Deletes a whisper list through the callback, then drops it from local state by id without
 * reloading.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

internal suspend fun deleteWhisperList(
    onDeleteWhisperList: suspend (String) -> Unit,
    list: WhisperList,
    whisperLists: androidx.compose.runtime.MutableState<List<WhisperList>>
) {
    onDeleteWhisperList(list.id)
    // Removes every list with that id; an absent id leaves the list unchanged.
    whisperLists.value = whisperLists.value.filterNot { it.id == list.id }
}
