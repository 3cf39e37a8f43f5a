/*
 * Saves server edits through the callback. It raises a saving flag for the duration of the call,
 * marks that an attempt was made, and closes the editor only when the callback reports success.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

internal class ServerEditorSave(
    private val onEditServer: suspend (String, String?, String?, Int?, Boolean) -> Boolean,
    private val name: String,
    private val welcome: String?,
    private val password: String?,
    private val maxClients: Int?,
    private val clearPassword: Boolean,
    private val serverEditorSaving: MutableState<Boolean>,
    private val serverEditorAttempted: MutableState<Boolean>,
    private val showServerEditor: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        serverEditorSaving.value = true
        serverEditorAttempted.value = true
        val saved = onEditServer(
            name,
            welcome,
            password,
            maxClients,
            clearPassword,
        )
        // The flag is cleared before the result check, so it drops on both success and failure,
        // while the attempted flag stays true.
        serverEditorSaving.value = false
        if (saved) {
            showServerEditor.value = false
        }
    }
}
