/*
 * Shows the deletion prompt text by filling the channel_delete_message string with the result of
 * channelDisplayName, which receives the raw channel name and the hidden-channel label.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.protocol.Ts3Channel

internal class ChannelDeleteMessage(
    private val channel: Ts3Channel,
    private val hiddenChannelLabel: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            stringResource(
                R.string.channel_delete_message,
                channelDisplayName(channel.name, hiddenChannelLabel),
            ),
        )
    }
}
