/*
 * Titles the password dialog with the channel's display name filled into the join_channel_title
 * format string.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.protocol.Ts3Channel

@Composable
internal fun JoinDialogTitle(
    channel: Ts3Channel,
    hiddenChannelLabel: String,
) {
    Text(stringResource(R.string.join_channel_title, channelDisplayName(channel.name, hiddenChannelLabel)))
}
