/*
 * Sends one music bot request through the callback and raises the loading flag only while the call
 * is awaited.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.MusicBotRequest
import io.github.belnenor.protocol.MusicBotStatus

internal suspend fun controlMusicBot(
    onControlMusicBot: suspend (MusicBotRequest) -> MusicBotStatus?,
    request: MusicBotRequest,
    musicBotLoading: MutableState<Boolean>,
    musicBotStatus: MutableState<MusicBotStatus?>,
) {
    musicBotLoading.value = true
    // A null result overwrites any earlier status.
    musicBotStatus.value = onControlMusicBot(request)
    musicBotLoading.value = false
}
