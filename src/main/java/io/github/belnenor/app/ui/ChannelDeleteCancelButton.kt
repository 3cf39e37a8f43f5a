/*
 * Renders a text button that dismisses a pending channel deletion by clearing the shared delete
 * target. Its label is a file-level composable lambda showing the cancel string.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Channel

internal class ChannelDeleteCancelButton(
    private val channelDeleteTarget: MutableState<Ts3Channel?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { channelDeleteTarget.value = null },
            content = cancelDeleteLabel,
        )
    }
}

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
