/*
 * Writes file into pendingDelete and overwrites any earlier pending entry, exactly as
 * SelectForDeleteAction does.
 */
package io.github.belnenor.app.ui

internal class SelectForDeleteFromMenuAction(
  private val file: io.github.belnenor.protocol.RemoteFileEntry,
  private val pendingDelete: androidx.compose.runtime.MutableState<io.github.belnenor.protocol.RemoteFileEntry?>,
) : () -> Unit {
  public override fun invoke() {
    pendingDelete.value = file
  }
}
