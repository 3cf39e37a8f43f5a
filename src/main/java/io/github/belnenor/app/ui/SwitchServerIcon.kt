/*
 * Supplies an 18 dp outlined swap icon as a composable value, described for accessibility by the
 * switch server title string.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal object SwitchServerIcon {
  /**
   * Like the other icon objects, it fits any slot typed as a no-argument composable.
   */
  val icon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.SwapHoriz,
      contentDescription = stringResource(R.string.switch_server_title),
      modifier = Modifier.size(18.dp))
  }
}
