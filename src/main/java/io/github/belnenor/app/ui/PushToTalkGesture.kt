package io.github.belnenor.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

/**
 * Holding the button transmits; dragging past the slop stops transmitting and moves the
 * button. The overlay commits its offset only once the gesture ends.
 */
internal suspend fun AwaitPointerEventScope.pushToTalkGesture(
    overlay: FloatingOverlayState,
    pressed: MutableState<Boolean>,
    currentPushToTalkChanged: State<(active: Boolean) -> Unit>,
) {
    val down = awaitFirstDown()
    var last = down.position
    pressed.value = true
    currentPushToTalkChanged.value(true)
    // The slop is widened 2.5 times so a small finger wobble doesn't cut off talking.
    val touchSlop = viewConfiguration.touchSlop * 2.5f
    var travel = 0f
    var transmitting = true
    var dragged = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            if (change.changedToUpIgnoreConsumed()) break
            val delta = change.position - last
            last = change.position
            // Path length is summed, not net displacement: moving 10 right, then 10 left twice
            // adds 30 even ending near the start.
            travel += delta.getDistance()
            if (travel > touchSlop) {
                if (transmitting) {
                    transmitting = false
                    pressed.value = false
                    currentPushToTalkChanged.value(false)
                }
                // Consumed so the drag isn't also handled elsewhere.
                change.consume()
                overlay.applyDrag(delta)
                dragged = true
            }
        }
    } finally {
        // Runs on cancellation too, so transmission is always released.
        if (transmitting) {
            pressed.value = false
            currentPushToTalkChanged.value(false)
        }
        if (dragged) overlay.commit()
    }
}
