/*
 * Renders the given confirm label as plain text inside a row scope, with no styling.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChannelEditorConfirmLabel(confirmLabel: String) {
    Text(confirmLabel)
}
