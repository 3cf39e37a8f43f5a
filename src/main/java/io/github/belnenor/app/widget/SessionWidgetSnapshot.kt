package io.github.belnenor.app.widget

import io.github.belnenor.protocol.ConnectionPhase

/** What the home-screen widget shows of the session; kept by [SessionWidgetStore]. */
internal data class SessionWidgetSnapshot(
    val phase: ConnectionPhase,
    val serverTitle: String,
    val channelName: String,
    val onlineCount: Int,
    val microphoneMuted: Boolean,
    val pttActive: Boolean,
    val awayActive: Boolean,
    val favoriteCount: Int,
    val canCycleFavorite: Boolean,
) {
    val connected: Boolean get() = phase == ConnectionPhase.CONNECTED

    val busy: Boolean
        get() = phase == ConnectionPhase.CONNECTING || phase == ConnectionPhase.RECONNECTING || phase == ConnectionPhase.DISCONNECTING

    val showConnect: Boolean get() = !connected && !busy

    /** The group stays while busy, so disconnect can cancel a connect; mute, talk and away need connected. */
    val showSessionControls: Boolean get() = connected || busy

    companion object {
        /** Idle, titled with the selected favorite; the cycle button shows when there is more than one. */
        fun disconnected(title: String, favoriteCount: Int) = SessionWidgetSnapshot(
            phase = ConnectionPhase.DISCONNECTED,
            serverTitle = title,
            channelName = "",
            onlineCount = 0,
            microphoneMuted = false,
            pttActive = false,
            awayActive = false,
            favoriteCount = favoriteCount,
            canCycleFavorite = favoriteCount > 1,
        )
    }
}
