/*
 * Provides a RowScope lambda, fitting the Material 3 button content slot, that shows the localized
 * home_hoster_open_account string as text.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val openAccountButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.home_hoster_open_account)) }
