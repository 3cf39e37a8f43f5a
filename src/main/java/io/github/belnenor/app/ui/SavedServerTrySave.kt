/*
 * Packs the editor's draft, save callback, submitted flag and name state into a no-argument action
 * that forwards all four to savedServerEditorDialogTrySave.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

internal class SavedServerTrySave(
    private val draft: SavedServer,
    private val onSave: (SavedServer) -> Unit,
    private val submitted: androidx.compose.runtime.MutableState<Boolean>,
    private val name: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() = savedServerEditorDialogTrySave(draft, onSave, submitted, name)
}
