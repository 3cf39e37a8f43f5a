/*
 * Renders the cancel button of the screen share info prompt; a click only sets the shared
 * showScreenShareInfo flag to false and launches nothing, unlike the matching confirm button.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class ScreenShareInfoCancelButton(
    private val showScreenShareInfo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
                onClick = { showScreenShareInfo.value = false },
            ) { Text(stringResource(R.string.screen_share_info_cancel)) }
    }
}
