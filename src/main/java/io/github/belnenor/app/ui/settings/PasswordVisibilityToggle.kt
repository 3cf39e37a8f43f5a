/*
 * Wraps the visibility icon in a button that flips the shared state on each tap, so the password
 * field and icon recompose together.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    IconButton({ passwordVisible.value = !passwordVisible.value }) {
        PasswordVisibilityIcon(passwordVisible)
    }
}
