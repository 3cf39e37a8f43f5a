/*
 * Shows the cancel string resource as a Material3 Text. The RowScope receiver means it can only be
 * invoked inside a row-scoped lambda.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object CancelTextButtonFive {
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(R.string.cancel))
    }
}
