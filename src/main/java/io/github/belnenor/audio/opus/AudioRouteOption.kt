/*
 * One selectable route, whose id is matched against the user's selection and whose kind drives
 * output preference.
 */
package io.github.belnenor.audio.opus

data class AudioRouteOption(
    val id: Int,
    val kind: AudioRouteKind,
    val label: String,
)
