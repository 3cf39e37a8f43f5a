/*
 * Shows the cancel string resource in a Text. The operator invoke extends RowScope, so calls must
 * come from a row-scoped block.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object CancelTextButtonOne {
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(R.string.cancel))
    }
}
