/*
 * Provides a RowScope lambda for Material 3 button content that shows the localized favorites_save
 * string in semi-bold weight.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import io.github.belnenor.app.R

internal val saveButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.favorites_save), fontWeight = FontWeight.SemiBold) }
