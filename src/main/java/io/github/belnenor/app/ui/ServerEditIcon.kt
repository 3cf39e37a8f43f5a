/*
 * Supplies an 18 dp outlined edit icon as a composable value, with its accessibility description
 * taken from the server edit string.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal object ServerEditIcon {
  /**
   * Uses the same 18 dp size as the other icon objects in this package.
   */
  val icon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Edit, contentDescription = stringResource(R.string.server_edit),
      modifier = Modifier.size(18.dp))
  }
}
