/*
 * Holds a composable that shows the localized public_servers_filter_region_all string as plain
 * text.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

private val regionAllLabel: @Composable () -> Unit =
    { Text(stringResource(R.string.public_servers_filter_region_all)) }
