/*
 * Confirms the password dialog by joining the chosen channel with the typed password. It then
 * resets all three pieces of dialog state.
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
internal fun JoinDialogConfirmButton(
    onJoinChannel: (Int, String) -> Unit,
    channel: Ts3Channel,
    channelPassword: MutableState<String>,
    passwordChannel: MutableState<Ts3Channel?>,
    passwordVisible: MutableState<Boolean>,
) {
    // The join runs first because it reads channelPassword.value, and clearing the password before
    // it would pass an empty string.
    TextButton(
        onClick = {
            onJoinChannel(channel.id, channelPassword.value)
            passwordChannel.value = null
            channelPassword.value = ""
            passwordVisible.value = false
        },
    ) { Text(stringResource(R.string.join_channel)) }
}
