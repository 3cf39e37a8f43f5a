/*
 * Installs the push-to-talk drag gesture loop on a floating overlay, but only once the overlay has
 * been placed.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.pttOverlayGestures(
    overlay: FloatingOverlayState,
    pressed: MutableState<Boolean>,
    currentPushToTalkChanged: State<(active: Boolean) -> Unit>,
) {
    // An unplaced overlay returns before any gesture loop starts.
    if (!overlay.placed) return
    awaitEachGesture { pushToTalkGesture(overlay, pressed, currentPushToTalkChanged) }
}
