/*
 * Shows the channel_name_label string resource as a Text, looked up with stringResource during
 * composition.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ChannelNameLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.channel_name_label))
    }
}
