/*
 * Draws the action bar's microphone icon, chosen from the service state's microphoneMuted flag.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import io.github.belnenor.app.service.TeamSpeakServiceState

internal class ConnectedActionBarMicIcon(
    private val state: TeamSpeakServiceState,
) {
    @Composable
    operator fun invoke() {
        // Muted shows MicOff and unmuted shows Mic; the icon's null content description leaves it
        // out of accessibility announcements.
        Icon(imageVector = if (state.microphoneMuted) Icons.Outlined.MicOff else Icons.Outlined.Mic, contentDescription = null)
    }

}
