/*
 * Button that checks a typed folder name and, when the name is accepted, hides the create-folder
 * prompt and reports the name.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.github.belnenor.protocol.ChannelFilePaths

internal class CreateFolderButton(
  private val onCreateFolder: (String) -> Unit,
  private val folderName: androidx.compose.runtime.MutableState<String>,
  private val showCreateFolder: androidx.compose.runtime.MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    TextButton(onClick = {
			val name = folderName.value.trim()
			if (ChannelFilePaths.isNavigableName(name) && '/' !in name && '\\' !in name) {
				showCreateFolder.value = false
				onCreateFolder(name)
			}
		}) { ChannelFilesCreateFolderButtonLabel() }
  }
}
