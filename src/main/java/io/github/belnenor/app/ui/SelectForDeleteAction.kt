/*
 * Marks file as the entry awaiting deletion by writing it into pendingDelete, replacing any entry
 * marked earlier.
 */
package io.github.belnenor.app.ui

internal class SelectForDeleteAction(
  private val file: io.github.belnenor.protocol.RemoteFileEntry,
  private val pendingDelete: androidx.compose.runtime.MutableState<io.github.belnenor.protocol.RemoteFileEntry?>,
) : () -> Unit {
  public override fun invoke() {
    pendingDelete.value = file
  }
}
