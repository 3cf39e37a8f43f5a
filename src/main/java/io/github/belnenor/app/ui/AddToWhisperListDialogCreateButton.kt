/*
 * Renders an OK text button that submits a new list name: the typed name is trimmed, passed to
 * onCreateAndAdd, and only then is showCreate set to false.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class AddToWhisperListDialogCreateButton(
    val onCreateAndAdd: (String) -> Unit,
    val newListName: MutableState<String>,
    val showCreate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    @Override
    override fun invoke() {
        val onClick = remember(onCreateAndAdd) {
            {
                val name = newListName.value.trim()
                // A whitespace-only name such as "  " trims to empty, so the click does nothing
                // and the create form stays shown.
                if (name.isNotEmpty()) {
                    onCreateAndAdd(name)
                    showCreate.value = false
                }
                Unit
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text(stringResource(android.R.string.ok)) },
        )
    }
}
