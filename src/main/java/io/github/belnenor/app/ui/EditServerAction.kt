/*
 * Opens the editor for one saved server when invoked: it clears the open-menu id, sets this server
 * as the editor target, then makes the editor visible.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

internal class EditServerAction(
    private val server: SavedServer,
    private val menuServerId: androidx.compose.runtime.MutableState<String?>,
    private val editorTarget: androidx.compose.runtime.MutableState<SavedServer?>,
    private val showEditor: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuServerId.value = null
        editorTarget.value = server
        showEditor.value = true
    }
}
