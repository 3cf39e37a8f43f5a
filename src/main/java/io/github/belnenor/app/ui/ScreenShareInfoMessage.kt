/*
 * Supplies the screen-share message string as a plain composable Text, read from resources on each
 * composition.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal object ScreenShareInfoMessage {
  val text: @Composable () -> Unit = { Text(text = stringResource(R.string.screen_share_message))
  }
}
