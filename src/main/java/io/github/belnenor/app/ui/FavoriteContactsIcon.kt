/*
 * Supplies an 18 dp outlined people icon as a composable value, with its accessibility description
 * taken from the favorites title string.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal object FavoriteContactsIcon {
  /**
   * The description string is resolved on each composition, not when the object is created.
   */
  val icon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.People,
      contentDescription = stringResource(R.string.contacts_favorites_title),
      modifier = Modifier.size(18.dp))
  }
}
