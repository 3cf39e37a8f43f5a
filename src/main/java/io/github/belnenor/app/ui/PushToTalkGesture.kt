/*
 * Handles push-to-talk touches in two ways. One handler is for the floating overlay: it stops
 * transmitting once the finger's travel passes an enlarged slop, and from then on it moves the
 * overlay. The other is a plain hold-to-talk modifier used by the round talk button. Both set the
 * shared pressed state and call the callback through a State, so the newest lambda runs. Finally
 * blocks clear transmission on release and on cancellation.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

/**
 * Holding the button transmits; dragging past the slop stops transmitting and moves the
 * button. The overlay commits its offset only once the gesture ends.
 */
internal suspend fun AwaitPointerEventScope.pushToTalkGesture(
    overlay: FloatingOverlayState,
    pressed: MutableState<Boolean>,
    currentPushToTalkChanged: State<(active: Boolean) -> Unit>,
) {
    awaitFirstDown()
    pressed.value = true
    currentPushToTalkChanged.value(true)
    // The threshold is 2.5 times the platform slop: a slop of 8 px means dragging starts after 20
    // px of total travel.
    val touchSlop = viewConfiguration.touchSlop * 2.5f
    var travel = 0f
    var transmitting = true
    var dragged = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // An event with no changes ends the gesture the same way a release does.
            val change = event.changes.firstOrNull() ?: break
            if (change.changedToUpIgnoreConsumed()) break
            // Both ends of the step are in the button's current place, so the button keeps up as it moves.
            val delta = change.positionChangeIgnoreConsumed()
            // Travel adds up path length rather than net displacement, so wiggling in place still
            // counts toward the slop.
            travel += delta.getDistance()
            if (travel > touchSlop) {
                // Transmission stops only at the first step past the slop; later steps only move
                // the button.
                if (transmitting) {
                    transmitting = false
                    pressed.value = false
                    currentPushToTalkChanged.value(false)
                }
                change.consume()
                overlay.applyDrag(delta)
                dragged = true
            }
        }
    } finally {
        // This also runs on cancellation, so a gesture that is still transmitting is always
        // switched off.
        if (transmitting) {
            pressed.value = false
            currentPushToTalkChanged.value(false)
        }
        // The offset is committed only if the button moved, so a plain hold leaves it where it is.
        if (dragged) overlay.commit()
    }
}

/**
 * With the Unit key the pointer handler is never restarted, so it reads the callback through the
 * State.
 */
internal fun pushToTalkGesture(
    pressed: MutableState<Boolean>,
    currentPushToTalkChanged: State<(Boolean) -> Unit>,
): Modifier.() -> Modifier = {
    pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown()
            pressed.value = true
            currentPushToTalkChanged.value.invoke(true)
            try {
                // Returns on release, or null on cancellation; in both cases the finally block
                // clears talk.
                waitForUpOrCancellation()
            } finally {
                pressed.value = false
                currentPushToTalkChanged.value.invoke(false)
            }
        }
    }
}

/** The talk button: it talks while held and lights up while pressed or transmitting. */
@Composable
internal fun PushToTalkButton(isTransmitting: Boolean, onPushToTalkChanged: (Boolean) -> Unit) {
    val pressed = remember { mutableStateOf(false) }
    // Lets the long-lived pointer handler call the newest callback without restarting.
    val latest = rememberUpdatedState(onPushToTalkChanged)
    Surface(
        modifier = Modifier.size(64.dp).run(pushToTalkGesture(pressed, latest)),
        shape = CircleShape,
        color = if (pressed.value || isTransmitting) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
        shadowElevation = 4.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Mic, stringResource(R.string.notification_ptt), Modifier.size(28.dp))
        }
    }
}
