/*
 * Holds a draggable overlay's pixel position, the parent and child sizes it is clamped against,
 * and a placed flag, each in Compose snapshot state so that modifiers and effects reading them
 * update when they change. Drags go through applyDrag, which clamps with coerce, and commit
 * reports the position in dp to the callback. The sizes must be recorded before coerce means
 * anything, because with all sizes at 0 both bounds are 0 and every position clamps to the origin.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

/**
 * Drag/placement state for a [floatingOverlay] modifier. Position values are
 * raw Compose state so gesture updates live-update during the drag.
 */
class FloatingOverlayState internal constructor(
    private val density: Density,
    private val onCommit: (Float, Float) -> Unit,
) {
    /**
     * Clamping each step means a drag past an edge stops there instead of building up. For
     * example, with parent 300, child 100, offsetX 190 and delta.x 30, the result is 200.
     */
    fun applyDrag(delta: Offset) {
        val fixed = coerce(offsetX + delta.x, offsetY + delta.y)
        offsetX = fixed.x
        offsetY = fixed.y
    }

    /**
     * This converts pixels to dp, so at density 2 an offsetX of 200 is reported as 100f. applyDrag
     * never calls it, so a caller must call it when a drag ends to persist the position.
     */
    fun commit() {
        with(density) { onCommit(offsetX.toDp().value, offsetY.toDp().value) }
    }

    /**
     * For a 400x800 parent, a 100x50 child and padding 16, this gives (284, 734). Each axis floors
     * at 0 when the child plus padding exceeds the parent.
     */
    fun defaultBottomEnd(paddingPx: Float): Offset =
        Offset(
            (parentW - childW - paddingPx).coerceAtLeast(0f),
            (parentH - childH - paddingPx).coerceAtLeast(0f),
        )

    fun coerce(x: Float, y: Float): Offset {
        // The floor at 0 keeps each range non-empty when the child is larger than the parent;
        // otherwise coerceIn would throw because max < min.
        val maxX = (parentW - childW).coerceAtLeast(0).toFloat()
        val maxY = (parentH - childH).coerceAtLeast(0).toFloat()
        return Offset(x.coerceIn(0f, maxX), y.coerceIn(0f, maxY))
    }

    private val offsetXState = mutableFloatStateOf(0f)
    private val offsetYState = mutableFloatStateOf(0f)
    private val parentWState = mutableIntStateOf(0)
    private val parentHState = mutableIntStateOf(0)
    private val childWState = mutableIntStateOf(0)
    private val childHState = mutableIntStateOf(0)
    private val placedState = mutableStateOf(false)

    var offsetX: Float
        get() = offsetXState.floatValue
        internal set(value) { offsetXState.floatValue = value }

    var offsetY: Float
        get() = offsetYState.floatValue
        internal set(value) { offsetYState.floatValue = value }

    var parentW: Int
        get() = parentWState.intValue
        internal set(value) { parentWState.intValue = value }

    var parentH: Int
        get() = parentHState.intValue
        internal set(value) { parentHState.intValue = value }

    var childW: Int
        get() = childWState.intValue
        internal set(value) { childWState.intValue = value }

    var childH: Int
        get() = childHState.intValue
        internal set(value) { childHState.intValue = value }

    var placed: Boolean
        get() = placedState.value
        internal set(value) { placedState.value = value }
}
