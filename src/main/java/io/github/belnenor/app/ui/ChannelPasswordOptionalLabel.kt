/*
 * Shows the channel_password_optional string resource as a Material3 Text. It needs no scope
 * receiver, unlike the RowScope variants.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ChannelPasswordOptionalLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.channel_password_optional))
    }
}
