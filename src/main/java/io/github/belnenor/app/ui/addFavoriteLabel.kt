/*
 * Holds a reusable composable that shows the localized favorites_add string as plain text.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

private val addFavoriteLabel: @Composable () -> Unit =
    { Text(stringResource(R.string.favorites_add)) }
