/*
 * Cancels the password dialog without joining. It resets the same state the confirm button resets:
 * no target channel, an empty password and the password hidden.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.protocol.Ts3Channel

@Composable
internal fun JoinDialogDismissButton(
    channelPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    passwordChannel: MutableState<Ts3Channel?>,
) {
    // Clearing the password and the visibility flag here keeps a cancelled entry from reappearing
    // in PasswordField, which reads both states.
    TextButton(
        onClick = {
            passwordChannel.value = null
            channelPassword.value = ""
            passwordVisible.value = false
        },
    ) { Text(stringResource(R.string.cancel)) }
}
