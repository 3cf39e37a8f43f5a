/*
 * Returns null for every music bot request, whatever fields the request carries.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.MusicBotRequest

suspend fun mainScreenMusicBotNull(request: MusicBotRequest): Int? =
    null
