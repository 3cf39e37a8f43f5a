/*
 * Renders the favorites section heading of a lazy list as localized text, styled as a
 * primary-colored large label.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

/**
 * The LazyItemScope receiver limits calls to a lazy list item block; 8dp top versus 4dp bottom
 * padding separates it more from earlier rows.
 */
@Composable
internal fun LazyItemScope.SwitchServerFavoritesSectionHeader() = Text(
    stringResource(R.string.switch_server_favorites_section),
    style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
)
