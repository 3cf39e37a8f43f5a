/*
 * Shows the server_edit_title string resource as a Material3 Text. It needs no receiver scope to
 * invoke.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ServerEditTitleLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.server_edit_title))
    }
}
