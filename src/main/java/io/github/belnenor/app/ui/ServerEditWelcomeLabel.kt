/*
 * Shows the server_edit_welcome string resource as a Material3 Text, looked up with stringResource
 * during composition.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ServerEditWelcomeLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.server_edit_welcome))
    }
}
