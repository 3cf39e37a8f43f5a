/*
 * Callback that passes microphone failures to the service's onMicrophoneFailure.
 */
package io.github.belnenor.app.service

internal class MicrophoneFailureCallback(
    private val service: TeamSpeakService
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        service.onMicrophoneFailure(error)
    }
}
