/*
 * Shows the connection quality text in the small label style, tinted with a color the caller picks
 * rather than one worked out here.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Renders the connection quality label tinted with [qualityColor]. */
@Composable
fun ConnectionQualityLabel(qualityLabel: String, qualityColor: Color) {
    // Small padding keeps the label clear of the items around it.
    Text(
        text = qualityLabel,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = qualityColor,
        style = MaterialTheme.typography.labelSmall,
    )
}
