/*
 * Provides a RowScope lambda, usable as Material 3 button content, that shows the localized cancel
 * string as text.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val cancelButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.cancel)) }
