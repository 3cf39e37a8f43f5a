/*
 * Shows which whisper target is active in the action bar as a single text line.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState

internal class ConnectedActionBarWhisperLabel(
    private val state: TeamSpeakServiceState,
) {
    @Composable
    operator fun invoke() {
        // A null activeWhisperLabel falls back to the whisper_lists_open string; long labels are
        // cut to one line with an ellipsis.
        Text(text = state.activeWhisperLabel ?: stringResource(R.string.whisper_lists_open), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

}
