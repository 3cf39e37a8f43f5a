/*
 * Suspending check that, after an 8000 ms delay, enables sound events for a listener that is still
 * active and connected.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.delay

internal class StatusChangedCheck(
    private val service: TeamSpeakService,
    private val listener: TeamSpeakService.SessionListener
) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(8000L)
        if (service.isListenerActive(listener) && listener.connected) {
            listener.soundEventsReady = true
        }
    }
}
