/*
 * Draws an auto-mirrored back arrow inside an icon button that runs the stored onBack callback
 * when clicked; the icon is given no content description.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AccountLoginScreenBackIcon(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
