package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun WhisperListManagerDialogCreateButton(
    onCreate: (String) -> Unit,
    newListNameState: MutableState<String>,
    showCreateState: MutableState<Boolean>,
) {
    // Blank names are ignored; otherwise the list is created and the create form is reset and closed.
    val onClick = remember(onCreate) {
        {
            // The state is read when the click happens, so this lambda, remembered only per
            // onCreate, still sees the latest typed name; the trimmed name is what gets passed on.
            val name = newListNameState.value.trim()
            if (name.isNotEmpty()) {
                onCreate(name)
                newListNameState.value = ""
                showCreateState.value = false
            }
        }
    }
    TextButton(onClick = onClick) {
        Text("Create")
    }
}
