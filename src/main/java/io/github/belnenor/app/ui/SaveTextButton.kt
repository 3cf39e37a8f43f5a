/*
 * Shows the save string resource as a Material3 Text. Its invoke extends RowScope, so it can only
 * be called inside row-scoped content.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object SaveTextButton {
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(R.string.save))
    }
}
