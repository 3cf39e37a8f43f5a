/*
 * Supplies the webcam message string as a plain composable Text with no modifier or styling of its
 * own.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal object WebcamInfoMessage {
  val text: @Composable () -> Unit = { Text(text = stringResource(R.string.webcam_message))
  }
}
