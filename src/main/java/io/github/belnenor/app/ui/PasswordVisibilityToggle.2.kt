package io.github.belnenor.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    // Flips the caller-owned flag, which both masks the field and swaps the icon.
    IconButton(onClick = { passwordVisible.value = passwordVisible.value.not() }) {
        PasswordVisibilityIcon(passwordVisible)
    }
}
