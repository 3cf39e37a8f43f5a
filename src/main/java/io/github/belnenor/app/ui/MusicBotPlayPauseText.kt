/*
 * Shows the pause label while playing is true and the play label otherwise, as a Text inside a
 * RowScope.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class MusicBotPlayPauseText(
private val playing: Boolean,
) {
@Composable
operator fun invoke(scope: RowScope) {
Text(stringResource(if (playing) R.string.musicbot_pause else R.string.musicbot_play))
}
}
