package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings

@Composable
internal fun ConnectedContentPushToTalk(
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

/**
 * The talk button floats over the lists of the connected screen: held, it talks; dragged, it moves, and its
 * place is kept in the settings like that of the button over other apps.
 */
@Composable
internal fun PushToTalkOverlay(
    state: TeamSpeakServiceState,
    appSettings: AppSettings,
    onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    onPushToTalkChanged: (Boolean) -> Unit,
) {
    val overlay = rememberFloatingOverlayState(appSettings.pttOverlayXDp, appSettings.pttOverlayYDp) { x, y ->
        onSettingsChange { it.copy(pttOverlayXDp = x, pttOverlayYDp = y) }
    }
    val pressed = remember { mutableStateOf(false) }
    // The button below talks while held; the overlay's gesture moves it once dragged and so ends the talk.
    val latest = rememberUpdatedState<(Boolean) -> Unit> { if (!it) onPushToTalkChanged(false) }
    Box(Modifier.floatingOverlay(overlay).pointerInput(overlay.placed) { pttOverlayGestures(overlay, pressed, latest) }.padding(8.dp)) {
        ConnectedContentPushToTalk(state, onPushToTalkChanged)
    }
}
