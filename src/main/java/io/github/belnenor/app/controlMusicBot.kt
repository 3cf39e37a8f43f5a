/*
 * Relays a music-bot request to the bound service, returning null when no binder is connected.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.MusicBotRequest
import io.github.belnenor.protocol.MusicBotStatus

internal suspend fun MainActivity.controlMusicBot(request: MusicBotRequest): MusicBotStatus? {
    val binder = serviceBinder ?: return null
    return binder.controlMusicBot(request)
}
