/*
 * Provides a single-line password input bound to shared state, so each keystroke is written
 * straight into channelPassword. The text is masked unless passwordVisible is true. The trailing
 * toggle flips that flag, and the field and its icon recompose together from the same
 * MutableState.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import io.github.belnenor.app.R

@Composable
internal fun PasswordField(
    channelPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
) {
    // PasswordVisualTransformation only changes what is drawn, and channelPassword still holds the
    // plain text that the confirm button sends.
    OutlinedTextField(
        value = channelPassword.value,
        onValueChange = { channelPassword.value = it },
        label = { Text(stringResource(R.string.password)) },
        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
        singleLine = true,
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            PasswordVisibilityToggle(passwordVisible)
        },
    )
}
