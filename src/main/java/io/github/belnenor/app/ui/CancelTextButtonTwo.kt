/*
 * Shows the cancel string resource as a Material3 Text. The RowScope receiver limits calls to
 * row-scoped content lambdas.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object CancelTextButtonTwo {
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(R.string.cancel))
    }
}
