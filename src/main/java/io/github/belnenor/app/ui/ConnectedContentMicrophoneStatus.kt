/*
 * Shows one line of microphone status: an icon and mode label colored by whether audio is going
 * out, and a rounded level bar. ConnectedContentMicrophoneStatus derives these inputs from the
 * service state and settings, then hands them to MicrophoneStatusRow, which draws the bar and, for
 * voice activation only, a red mark at the threshold. Transmitting counts only when the service
 * reports it and the user is neither muted nor deafened.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.service.MicrophoneMode
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.ui.settings.micModeLabel

@Composable
internal fun ConnectedContentMicrophoneStatus(
    state: TeamSpeakServiceState,
    appSettings: AppSettings,
) {
    // The threshold setting is a percent, so 25 becomes 0.25, the same 0-to-1 scale as the bar's
    // fill fraction.
    MicrophoneStatusRow(
        mode = state.microphoneMode,
        isTransmitting = state.isTransmitting && !state.microphoneMuted && !state.deafened,
        level = state.microphoneLevel,
        threshold = appSettings.vadThresholdPercent / 100f,
    )
}

/** The microphone mode and its level meter; with voice activation a mark shows the threshold. */
@Composable
internal fun MicrophoneStatusRow(mode: MicrophoneMode, isTransmitting: Boolean, level: Float, threshold: Float) {
    // One color drives the icon, label and fill, so all three switch to primary together while
    // transmitting.
    val active = if (isTransmitting) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (isTransmitting) Icons.Outlined.Mic else Icons.Outlined.MicNone, null, Modifier.size(16.dp), tint = active)
        // The label is looked up through the settings' id for the mode.
        Text(micModeLabel(AppSettings.micModeId(mode)), style = MaterialTheme.typography.labelSmall, color = active)
        // The track takes the row's leftover width, and its clip rounds the fill and mark drawn
        // inside it.
        Box(
            Modifier
                .weight(1f)
                .height(6.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Fill width is the level as a fraction of the track, clamped so 1.4 draws full and
            // -0.1 draws nothing.
            Box(Modifier.fillMaxHeight().fillMaxWidth(level.coerceIn(0f, 1f)).background(active))
            if (mode == MicrophoneMode.VOICE_ACTIVATION) {
                // An invisible box as wide as the clamped threshold, such as 0.25 of the track,
                // puts its right edge where the 2 dp mark sits.
                Box(Modifier.fillMaxHeight().fillMaxWidth(threshold.coerceIn(0f, 1f))) {
                    Box(Modifier.align(Alignment.CenterEnd).width(2.dp).fillMaxHeight().background(MaterialTheme.colorScheme.error))
                }
            }
        }
    }
}
