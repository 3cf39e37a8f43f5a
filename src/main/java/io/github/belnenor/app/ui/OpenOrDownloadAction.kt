/*
 * Click action for a remote file entry that sends directories to onOpenDirectory and any other
 * entry to onDownload, calling exactly one per invocation.
 */
package io.github.belnenor.app.ui

internal class OpenOrDownloadAction(
  private val file: io.github.belnenor.protocol.RemoteFileEntry,
  private val onOpenDirectory: (io.github.belnenor.protocol.RemoteFileEntry) -> Unit,
  private val onDownload: (io.github.belnenor.protocol.RemoteFileEntry) -> Unit,
) : () -> Unit {
  public override fun invoke() {
    if (file.isDirectory) {
				onOpenDirectory(file)
			} else {
				onDownload(file)
			}
  }
}
