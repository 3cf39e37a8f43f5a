/*
 * Draws a horizontal divider whose color follows the design tokens' border alpha.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import io.github.belnenor.app.ui.theme.UiDesignTokens

@Composable
internal fun ConnectedContentDivider(uiTokens: UiDesignTokens) {
    HorizontalDivider(
        color = if (uiTokens.borderAlpha > 0f) {
            MaterialTheme.colorScheme.primary.copy(alpha = uiTokens.borderAlpha)
        } else {
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
        },
    )
}
