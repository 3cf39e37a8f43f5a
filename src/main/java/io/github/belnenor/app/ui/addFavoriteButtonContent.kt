/*
 * Supplies button content that lays out an 18 dp add icon, an 8 dp gap and the add-favorite text
 * in a row.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

/**
 * The RowScope receiver fits the Material 3 button content slot, and the icon has no description
 * because the text beside it names the action.
 */
internal val addFavoriteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.favorites_add))
}
