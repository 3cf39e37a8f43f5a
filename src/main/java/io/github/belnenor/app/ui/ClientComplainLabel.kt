/*
 * Shows the client_complain_label string resource as a Text. It can be invoked from any composable
 * function.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ClientComplainLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.client_complain_label))
    }
}
