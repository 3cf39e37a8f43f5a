/*
 * Chooses whether a recording holds only capture audio or capture mixed into playback.
 */
package io.github.belnenor.audio.opus

enum class SessionRecordMode {
    SELF,
    CHANNEL,
}
