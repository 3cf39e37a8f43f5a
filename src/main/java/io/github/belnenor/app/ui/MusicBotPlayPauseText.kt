package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

/**
 * Label of the music bot's toggle button: Pause while playing, Play otherwise.
 */
internal class MusicBotPlayPauseText(
private val playing: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
// The label is left as it is when the change flags and the composer allow skipping.
if ((changed and 0x51) == 0x10 && composer.skipping) {
composer.skipToGroupEnd()
return
}
Text(stringResource(if (playing) R.string.musicbot_pause else R.string.musicbot_play))
}
}
