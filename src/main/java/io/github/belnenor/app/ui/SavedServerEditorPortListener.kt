package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

/** Forwards edits of the port field to [applyPortValue]. */
internal class SavedServerEditorPortListener(
    private val portState: MutableState<String>,
    private val explicitPortState: MutableState<Boolean>,
) : Function1<String, Unit> {
    /**
     * Only the port and explicit-port states are handed over with the new text.
     */
    override fun invoke(text: String) {
        applyPortValue(portState, explicitPortState, text)
    }
}
