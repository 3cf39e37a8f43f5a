/*
 * Actions a MusicBotRequest can carry, one action per request.
 */
package io.github.belnenor.protocol

enum class MusicBotAction {
    LOAD,
    PLAY,
    PAUSE,
    STOP,
    NEXT,
    PREVIOUS,
    SET_VOLUME,
    ADD_URL,
}
