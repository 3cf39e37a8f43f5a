/*
 * Callback that asks the service to create its media session.
 */
package io.github.belnenor.app.service

internal class EnsureMediaSessionCallback(
    private val service: TeamSpeakService
) : () -> Unit {
    override fun invoke() {
        service.createMediaSessionOnMain()
    }
}
