/*
 * Function object that forwards each audio routing state it receives to the service's
 * onAudioRoutingChanged.
 */
package io.github.belnenor.app.service

import io.github.belnenor.audio.opus.AudioRoutingState

internal class AudioRoutingCallback(
    private val service: TeamSpeakService
) : (AudioRoutingState) -> Unit {
    override fun invoke(state: AudioRoutingState) {
        service.onAudioRoutingChanged(state)
    }
}
