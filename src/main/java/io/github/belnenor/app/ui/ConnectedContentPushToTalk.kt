package io.github.belnenor.app.ui

import androidx.compose.runtime.Composable
import io.github.belnenor.app.service.TeamSpeakServiceState

@Composable
private fun ConnectedContentPushToTalk(
    state: TeamSpeakServiceState,
    onPushToTalkChanged: (Boolean) -> Unit,
) {
    // The button shows transmitting only when neither muted nor deafened, whatever isTransmitting
    // reports.
    PushToTalkButton(
        isTransmitting = state.isTransmitting && !state.microphoneMuted && !state.deafened,
        onPushToTalkChanged = { active ->
            // Push-to-talk is ignored while muted or deafened
            if (!state.microphoneMuted && !state.deafened) {
                onPushToTalkChanged(active)
            }
        },
    )
}
