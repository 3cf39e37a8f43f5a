package io.github.belnenor.app.widget

import android.content.Context
import android.content.Intent
import io.github.belnenor.app.MainActivity
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.settings.SavedServersRepository
import io.github.belnenor.protocol.ServerConfig

/** What the widget's buttons do; the session toggles are started on the voice service. */
internal object SessionWidgetActions {

    /** The selected favorite's label ("" with no servers) and the number of saved servers. */
    fun selectedFavoriteLabel(context: Context): Pair<String, Int> {
        val servers = SavedServersRepository(context).servers.value
        return selectedFavorite(context, servers)?.displayLabel.orEmpty() to servers.size
    }

    private fun selectedFavorite(context: Context, servers: List<SavedServer>): SavedServer? {
        val settings = AppSettingsRepository(context).currentBlocking()
        return WidgetFavoriteSelection.resolve(
            servers,
            SessionWidgetStore.selectedFavoriteId(context),
            settings.lastHost,
            settings.lastPort.toIntOrNull() ?: 0,
        )
    }

    fun open(context: Context) {
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun cycleFavorite(context: Context) {
        val servers = SavedServersRepository(context).servers.value
        SessionWidgetStore.setSelectedFavoriteId(context, WidgetFavoriteSelection.nextId(servers, selectedFavorite(context, servers)?.id.orEmpty()))
        SessionWidgetUpdater.publishIdleFavorite(context)
    }

    /** Connects the selected favorite; an invalid one is ignored, as on the car screen. */
    fun connect(context: Context) {
        val server = selectedFavorite(context, SavedServersRepository(context).servers.value)?.normalized() ?: return
        if (server.validationError() != null) return
        TeamSpeakService.connect(
            context,
            ServerConfig(
                host = server.host,
                port = server.port,
                nickname = server.nickname,
                password = server.password,
                privilegeKey = server.privilegeKey,
                explicitPort = server.explicitPort,
                proxyHost = server.proxyHost,
                proxyPort = server.proxyPort,
                proxyUsername = server.proxyUsername,
                proxyPassword = server.proxyPassword,
            ).normalized(),
        )
    }

    /** Mute, talk, away and disconnect go to the running session as service actions. */
    fun sessionAction(context: Context, action: String) {
        runCatching { context.startService(Intent(context, TeamSpeakService::class.java).setAction(action)) }
    }
}
