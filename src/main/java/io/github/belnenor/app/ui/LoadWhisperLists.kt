/*
 * Replaces the whisper lists state with whatever the callback returns, an empty list included.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.whisper.WhisperList

internal suspend fun loadWhisperLists(
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    whisperLists: MutableState<List<WhisperList>>,
) {
    whisperLists.value = onLoadWhisperLists()
}
