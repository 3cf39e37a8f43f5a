/*
 * Supplies an 18 dp outlined tune icon as a composable value, with its accessibility description
 * drawn from the permissions title string.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal object PermissionsIcon {
  /**
   * Fits any slot typed as a no-argument composable.
   */
  val icon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Tune,
      contentDescription = stringResource(R.string.permissions_title),
      modifier = Modifier.size(18.dp))
  }
}
