/*
 * Shows the cancel string resource as a Material3 Text. Invoking it needs a RowScope receiver,
 * such as the content lambda of a Row.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object CancelTextButtonThree {
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(R.string.cancel))
    }
}
