/*
 * Route categories that drive output preference and the choice between media and call volume.
 */
package io.github.belnenor.audio.opus

enum class AudioRouteKind {
    SYSTEM,
    EARPIECE,
    SPEAKER,
    WIRED,
    BLUETOOTH,
    USB,
    MIC,
    OTHER,
}
