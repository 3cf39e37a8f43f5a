/*
 * Shows the channel_topic_optional string resource as a Material3 Text, looked up through
 * stringResource while composing.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ChannelTopicOptionalLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.channel_topic_optional))
    }
}
