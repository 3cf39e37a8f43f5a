/*
 * Replaces the whisper-list state with whatever the suspending loader returns.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.whisper.WhisperList

private suspend fun connectedContentLoadWhisperLists(
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    whisperLists: MutableState<List<WhisperList>>,
) {
    // The whole list is swapped at once; if the loader throws, the state keeps its old value.
    whisperLists.value = onLoadWhisperLists.invoke()
}
