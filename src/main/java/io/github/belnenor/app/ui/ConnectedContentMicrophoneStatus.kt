package io.github.belnenor.app.ui

import androidx.compose.runtime.Composable
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings

@Composable
private fun ConnectedContentMicrophoneStatus(
    state: TeamSpeakServiceState,
    appSettings: AppSettings,
) {
    // vadThresholdPercent is divided by 100, so 40 gives 0.4; transmitting is masked by mute and
    // deafen.
    MicrophoneStatusRow(
        mode = state.microphoneMode,
        isTransmitting = state.isTransmitting && !state.microphoneMuted && !state.deafened,
        level = state.microphoneLevel,
        threshold = appSettings.vadThresholdPercent / 100f,
    )
}
