/*
 * Renders a text button that closes the channel context menu by setting the shared
 * contextMenuChannel state back to null.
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
internal fun ContextMenuDismissButton(
    contextMenuChannel: MutableState<Ts3Channel?>,
) {
    TextButton(
        onClick = { contextMenuChannel.value = null },
    ) { Text(stringResource(R.string.close)) }
}
