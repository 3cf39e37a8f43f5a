/*
 * Holds a reusable disconnect icon as a parameterless composable with a fixed size and color.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import io.github.belnenor.app.R

/**
 * The icon is 18dp and tinted with the theme's error color. The disconnect string serves as its
 * content description, so screen readers announce the action.
 */
internal val DisconnectIcon: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.PowerSettingsNew, contentDescription = stringResource(R.string.disconnect), modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }
