/*
 * Flow collector that republishes the session widget for each emitted service state, ignoring the
 * state value itself.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.flow.FlowCollector

internal class PublishSessionWidgetCollector(
    private val service: TeamSpeakService
) : FlowCollector<TeamSpeakServiceState> {
    override suspend fun emit(value: TeamSpeakServiceState) {
        service.publishSessionWidget()
    }
}
