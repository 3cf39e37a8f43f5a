/*
 * Adds a join button to the channel context menu, but only for a channel other than the current
 * one. Pressing it first closes the menu by clearing contextMenuChannel. It then passes the
 * channel, the current channel id and the shared password-dialog state to requestJoinChannel.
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
internal fun JoinChannelButton(
    isCurrent: Boolean,
    channel: Ts3Channel,
    contextMenuChannel: MutableState<Ts3Channel?>,
    currentChannelId: Int?,
    onJoinChannel: (Int, String) -> Unit,
    channelPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    passwordChannel: MutableState<Ts3Channel?>,
) {
    // For the current channel nothing is composed, so the menu offers no join action for it.
    if (!isCurrent) {
        TextButton(
            onClick = {
                contextMenuChannel.value = null
                requestJoinChannel(
                    currentChannelId,
                    onJoinChannel,
                    channelPassword,
                    passwordVisible,
                    passwordChannel,
                    channel,
                )
            },
        ) { Text(stringResource(R.string.join_channel)) }
    }
}
