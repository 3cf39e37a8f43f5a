/*
 * Renders one key option in the capture dialog as full-width text, with a check mark when its code
 * equals the currently assigned key code.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class KeyCaptureOptionContent(
    private val code: Int,
    private val currentKeyCode: Int,
    private val label: String,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // The codes are compared as plain Ints, so exactly one option is marked whenever the
        // current code is among the listed codes.
        Text(
            text = if (code == currentKeyCode) "✓ $label" else label,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
