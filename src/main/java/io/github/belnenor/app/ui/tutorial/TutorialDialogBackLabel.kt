/*
 * Defines a reusable composable that renders the localized back text in any slot whose content
 * runs in a RowScope.
 */
package io.github.belnenor.app.ui.tutorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val tutorialDialogBackLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.back))
}
