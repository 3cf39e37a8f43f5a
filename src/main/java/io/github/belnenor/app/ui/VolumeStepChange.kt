package io.github.belnenor.app.ui

import kotlin.math.roundToInt

/** Snap the slider change to the nearest 5 percent, clamp it to 0..200 and report it. */
private fun VolumeStepChange(key: String, onVolumeChange: (key: String, percent: Int) -> Unit): (Float) -> Unit =
    { raw ->
        val snapped = (((raw / 5f).roundToInt()) * 5).coerceIn(0, 200)
        onVolumeChange(key, snapped)
    }
