/*
 * Picks the forward button label from string resources: tutorial_done when lastPage is true,
 * tutorial_next otherwise. The RowScope receiver limits it to row content.
 */
package io.github.belnenor.app.ui.tutorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.belnenor.app.R

@Composable
internal fun RowScope.TutorialDialogButtonLabel(lastPage: Boolean) {
    Text(
        text =
            if (lastPage) stringResource(R.string.tutorial_done)
            else stringResource(R.string.tutorial_next),
    )
}
