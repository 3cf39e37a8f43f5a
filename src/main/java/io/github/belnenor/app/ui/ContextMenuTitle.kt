/*
 * Shows the given context-menu title as plain text.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ContextMenuTitle(
    dialogTitle: String,
) {
    Text(dialogTitle)
}
