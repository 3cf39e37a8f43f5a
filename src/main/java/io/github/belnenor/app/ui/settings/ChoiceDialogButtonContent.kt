/*
 * Renders one choice-dialog option as full-width text, and puts a check mark in front of the label
 * when this option's id equals the selected id.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ChoiceDialogButtonContent(
    private val id: String,
    private val selected: String,
    private val label: String,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // The ids are compared by string content, so the label plays no part in deciding which
        // option shows the mark.
        Text(
            text = if (id == this.selected) {
                "✓ $label"
            } else {
                this.label
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
