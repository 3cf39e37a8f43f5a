package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Drag-to-move state for a small overlay card positioned in a parent Box.
 *
 * Bounds are learned from the sizes reported by [floatingOverlay]'s
 * `onGloballyPositioned` (the overlay's own size and its parent layout
 * coordinates). A negative saved position places the card at the bottom end.
 */
@Composable
fun rememberFloatingOverlayState(
    savedXDp: Float,
    savedYDp: Float,
    onPositionCommit: (Float, Float) -> Unit,
): FloatingOverlayState {
    val density = LocalDensity.current
    // Holding the callback in updated state lets the state object survive a new lambda while
    // commit still calls the latest one.
    val currentOnCommit = rememberUpdatedState(onPositionCommit)
    // Keyed on density, so a density change builds a fresh state with placed false, and the card
    // is placed again from the saved dp values.
    val state = remember(density) {
        FloatingOverlayState(density) { x, y -> currentOnCommit.value(x, y) }
    }
    val defaultMargin = with(density) { 8.dp.toPx() }

    LaunchedEffect(state.parentW, state.parentH, state.childW, state.childH) {
        // Until both sizes are reported, the bounds are zero and any position would clamp to 0,0.
        if (state.parentW <= 0 || state.childW <= 0) return@LaunchedEffect
        // Once placed, always re-coerce against the current bounds so the
        // card stays inside the parent when its size changes.
        if (!state.placed) {
            // A negative value in either coordinate falls back to the bottom-end default.
            val saved = if (savedXDp >= 0f && savedYDp >= 0f) {
                with(density) { state.coerce(savedXDp.dp.toPx(), savedYDp.dp.toPx()) }
            } else {
                // Example: parent 1080 px, child 300 px, 8 dp at density 2.75 is 22 px, so x =
                // 1080 - 300 - 22 = 758.
                state.defaultBottomEnd(defaultMargin)
            }
            state.offsetX = saved.x
            state.offsetY = saved.y
            state.placed = true
        } else {
            val fixed = state.coerce(state.offsetX, state.offsetY)
            state.offsetX = fixed.x
            state.offsetY = fixed.y
        }
    }

    return state
}

/**
 * Positions a composable inside its parent Box according to [state].
 *
 * The overlay is positioned in **absolute pixels** (top-left anchored) via
 * [Modifier.offset]; parent and child sizes are recorded for the clamp in
 * [FloatingOverlayState.coerce]. The card stays invisible until it has been
 * placed, and its content is clipped.
 */
fun Modifier.floatingOverlay(state: FloatingOverlayState): Modifier =
    this
        .wrapContentSize(Alignment.TopStart, unbounded = false)
        .onGloballyPositioned { coords ->
            val parent = coords.parentLayoutCoordinates
            if (parent != null) {
                if (state.parentW != parent.size.width) state.parentW = parent.size.width
                if (state.parentH != parent.size.height) state.parentH = parent.size.height
            }
            val w = coords.size.width
            val h = coords.size.height
            // Skip a size that fills the parent in both dimensions: it would
            // floor the clamp bounds at 0.
            if (w > 0 && h > 0 && (state.parentW <= 0 || w < state.parentW || h < state.parentH)) {
                if (state.childW != w) state.childW = w
                if (state.childH != h) state.childH = h
            }
        }
        .offset { IntOffset(state.offsetX.roundToInt(), state.offsetY.roundToInt()) }
        .graphicsLayer {
            // Hidden until placed, so the card never shows at 0,0 for a frame before the effect
            // moves it.
            alpha = if (state.placed) 1f else 0f
            clip = true
        }
