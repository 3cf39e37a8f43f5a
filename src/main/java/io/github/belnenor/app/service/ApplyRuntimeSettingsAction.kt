/*
 * Suspending action that passes a captured settings snapshot to the service's applyRuntimeSettings
 * on each run.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.settings.AppSettings

internal class ApplyRuntimeSettingsAction(
    private val service: TeamSpeakService,
    private val loaded: AppSettings
) : suspend () -> Unit {
    override suspend fun invoke() {
        service.applyRuntimeSettings(loaded)
    }
}
