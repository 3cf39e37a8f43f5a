/*
 * Names the two kinds of video broadcast: screen and camera.
 */
package io.github.belnenor.app.video

enum class VideoBroadcastKind {
    SCREEN,
    CAMERA,
}
