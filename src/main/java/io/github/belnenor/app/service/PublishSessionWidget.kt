package io.github.belnenor.app.service

import io.github.belnenor.app.widget.SessionWidgetActions
import io.github.belnenor.app.widget.SessionWidgetSnapshot
import io.github.belnenor.app.widget.SessionWidgetUpdater
import io.github.belnenor.protocol.ConnectionPhase

/** What the widget shows of the state; the widget is redrawn when it changes (talking included, for push-to-talk). */
internal fun TeamSpeakServiceState.widgetKey(): List<Any?> = listOf(
    status.phase, snapshot.serverName, serverLabel, snapshot.currentChannelId, snapshot.channels.map { it.name },
    snapshot.participants.size, microphoneMuted, isTransmitting, awayActive,
)

/** Redraws the home-screen widget from the session; once disconnected it shows the selected favorite again. */
internal fun TeamSpeakService.publishSessionWidget() {
    val state = mutableState.value
    if (state.status.phase == ConnectionPhase.DISCONNECTED) {
        val (title, count) = SessionWidgetActions.selectedFavoriteLabel(this)
        return SessionWidgetUpdater.publish(this, SessionWidgetSnapshot.disconnected(title, count))
    }
    val snapshot = state.snapshot
    SessionWidgetUpdater.publish(
        this,
        SessionWidgetSnapshot(
            phase = state.status.phase,
            serverTitle = snapshot.serverName.ifBlank { state.serverLabel.orEmpty() },
            channelName = snapshot.channels.firstOrNull { it.id == snapshot.currentChannelId }?.name.orEmpty(),
            onlineCount = snapshot.participants.size,
            microphoneMuted = state.microphoneMuted,
            pttActive = pushToTalkActive,
            awayActive = state.awayActive,
            // No favorite is picked during a session.
            favoriteCount = 0,
            canCycleFavorite = false,
        ),
    )
}
