/*
 * Wraps the visibility icon in a button whose tap inverts passwordVisible, which both the icon and
 * the password field read.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(
    passwordVisible: MutableState<Boolean>,
) {
    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
        PasswordVisibilityIcon(passwordVisible)
    }
}
