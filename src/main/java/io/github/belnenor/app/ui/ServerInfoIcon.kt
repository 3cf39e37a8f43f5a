/*
 * Supplies an 18 dp outlined visibility icon as a composable value, described for accessibility by
 * the server info title string.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal object ServerInfoIcon {
  /**
   * The description string is resolved on each composition.
   */
  val icon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Visibility,
      contentDescription = stringResource(R.string.server_info_title),
      modifier = Modifier.size(18.dp))
  }
}
