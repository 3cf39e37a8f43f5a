/*
 * Composable confirm button that completes a pending file deletion, with
 * ChannelFilesDeleteButtonLabel as its content.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ChannelFilesDeleteButton(
  private val onDelete: (io.github.belnenor.protocol.RemoteFileEntry) -> Unit,
  private val target: io.github.belnenor.protocol.RemoteFileEntry,
  private val pendingDelete: androidx.compose.runtime.MutableState<io.github.belnenor.protocol.RemoteFileEntry?>,
) {
  @Composable
  public operator fun invoke() {
    // Clears the pending entry first so nothing stays pending, then deletes the captured target
    // instead of reading the state again.
    TextButton(onClick = { pendingDelete.value = null
			onDelete(target) }) { ChannelFilesDeleteButtonLabel() }
  }
}
