/*
 * Renders the open section heading of a lazy list as localized text, styled as a primary-colored
 * large label.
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
 * Uses the same style and padding as the favorites header, so both section headings look alike in
 * one list.
 */
@Composable
internal fun LazyItemScope.SwitchServerOpenSectionHeader() = Text(
    stringResource(R.string.switch_server_open_section),
    style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
)
