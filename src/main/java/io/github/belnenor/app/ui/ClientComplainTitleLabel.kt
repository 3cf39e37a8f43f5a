/*
 * Shows the client_complain_title string resource as a Material3 Text, looked up with
 * stringResource during composition.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ClientComplainTitleLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.client_complain_title))
    }
}
