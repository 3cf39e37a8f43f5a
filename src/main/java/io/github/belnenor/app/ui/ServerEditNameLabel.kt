/*
 * Shows the server_edit_name string resource as a Text, looked up through stringResource when
 * composed.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ServerEditNameLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.server_edit_name))
    }
}
