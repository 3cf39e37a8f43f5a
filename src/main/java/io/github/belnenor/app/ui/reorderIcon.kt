/*
 * Draws the filled vertical three-dot icon, tinted with the current theme's onSurfaceVariant
 * color.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

/**
 * The icon has a localized content description from favorites_reorder, so screen readers announce
 * it instead of skipping it.
 */
internal val reorderIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.MoreVert,
        contentDescription = stringResource(R.string.favorites_reorder),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
