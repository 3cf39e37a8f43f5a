/*
 * Provides a settings icon whose content description is the settings_title string. Because no tint
 * is given, the icon takes the surrounding content color.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val SettingsIcon: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings_title)) }
