package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal object WebcamCancelLabel {
  /**
   * Renders the same cancel string as ScreenShareCancelLabel; editing one leaves the other unchanged.
   */
  val text: @Composable (RowScope) -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }
}
