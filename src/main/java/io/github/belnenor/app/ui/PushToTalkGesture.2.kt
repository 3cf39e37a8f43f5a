package io.github.belnenor.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

internal fun pushToTalkGesture(
    pressed: MutableState<Boolean>,
    currentPushToTalkChanged: State<(Boolean) -> Unit>,
): Modifier.() -> Modifier = {
    pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown()
            pressed.value = true
            // Read at call time, since pointerInput(Unit) never restarts to pick up a new
            // callback.
            currentPushToTalkChanged.value.invoke(true)
            // The finally block ends talking even if this coroutine is cancelled, such as when the
            // element leaves composition.
            try {
                waitForUpOrCancellation()
            } finally {
                pressed.value = false
                currentPushToTalkChanged.value.invoke(false)
            }
        }
    }
}
