/*
 * Serves as the (String) -> Unit callback for the host field, handing the new text to
 * applyHostValue together with the host, port, explicit-port, nickname and password states it was
 * built with.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

/** Forwards edits of the host field to [applyHostValue]. */
internal class SavedServerEditorHostListener(
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val explicitPortState: MutableState<Boolean>,
    private val nicknameState: MutableState<String>,
    private val passwordState: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * The states are held by reference, so whatever applyHostValue writes lands in the same
     * objects the creator passed in.
     */
    override fun invoke(text: String) {
        applyHostValue(hostState, portState, explicitPortState, nicknameState, passwordState, text)
    }
}
