/*
 * Loads the whisper lists, then opens their manager.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.whisper.WhisperList

internal suspend fun connectedContentShowWhisperListManager(
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    whisperLists: MutableState<List<WhisperList>>,
    showWhisperListManager: MutableState<Boolean>,
) {
    whisperLists.value = onLoadWhisperLists.invoke()
    // Set only after the load returns, so the manager opens with fresh lists; if the loader
    // throws, it stays closed.
    showWhisperListManager.value = true
}
