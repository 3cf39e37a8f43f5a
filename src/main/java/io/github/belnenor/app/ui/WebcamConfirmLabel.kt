/*
 * Supplies the webcam confirm string as a composable taking a RowScope, the same shape as the
 * cancel labels.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal object WebcamConfirmLabel {
  val text: @Composable (RowScope) -> Unit = {
    Text(text = stringResource(R.string.webcam_confirm))
  }
}
