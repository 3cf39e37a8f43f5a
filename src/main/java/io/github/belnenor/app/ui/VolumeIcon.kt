/*
 * Shows the tune icon, tinted with the theme's primary color whenever the volume differs from 100
 * percent.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun VolumeIcon(volumePercent: Int) {
    Icon(
        Icons.Outlined.Tune,
        contentDescription = null,
        tint = if (volumePercent != 100) MaterialTheme.colorScheme.primary else LocalContentColor.current,
    )
}
