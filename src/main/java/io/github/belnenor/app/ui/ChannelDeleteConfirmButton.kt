/*
 * Renders the button that confirms a channel deletion. A click clears the shared delete target,
 * then launches the delete of the captured channel in the given coroutine scope through
 * DeleteChannelAction.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelDeleteConfirmButton(
    private val scope: CoroutineScope,
    private val channelDeleteTarget: MutableState<Ts3Channel?>,
    private val onDeleteChannel: suspend (Int) -> Boolean,
    private val channel: Ts3Channel,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                channelDeleteTarget.value = null
                scope.launch { DeleteChannelAction(onDeleteChannel, channel).invoke() }
            },
            content = confirmDeleteLabel,
        )
    }
}

internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.channel_delete)) }
