/*
 * Draws the action bar's speaker icon, chosen from the service state's deafened flag each time it
 * composes.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import io.github.belnenor.app.service.TeamSpeakServiceState

internal class ConnectedActionBarDeafenedIcon(
    private val state: TeamSpeakServiceState,
) {
    @Composable
    operator fun invoke() {
        // Deafened shows VolumeOff, otherwise VolumeUp; the null content description marks the
        // icon as decorative.
        Icon(imageVector = if (state.deafened) Icons.AutoMirrored.Outlined.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp, contentDescription = null)
    }

}
