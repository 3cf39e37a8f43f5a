/*
 * Holds a composable that shows the localized favorites_move_up string as plain text.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val moveUpLabel: @Composable () -> Unit =
    { Text(stringResource(R.string.favorites_move_up)) }
