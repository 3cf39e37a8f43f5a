/*
 * No-argument click handler that marks its list as the editor target by writing it into the shared
 * editorTarget state.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.whisper.WhisperList

internal class WhisperListManagerEditAction(
    val list: WhisperList,
    val editorTarget: MutableState<WhisperList?>,
) :
    () -> Unit {
    @Override
    override fun invoke() {
        editorTarget.value = list
    }
}
