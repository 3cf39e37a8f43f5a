/*
 * Chooses which saved server the widget targets and steps the selection through the list in order,
 * wrapping at the end.
 */
package io.github.belnenor.app.widget

import io.github.belnenor.app.settings.SavedServer

internal object WidgetFavoriteSelection {

    fun resolve(
        servers: List<SavedServer>,
        selectedId: String,
        fallbackHost: String = "",
        fallbackPort: Int = 0,
    ): SavedServer? {
        if (servers.isEmpty()) return null
        servers.firstOrNull { it.id == selectedId }?.let { return it }
        if (fallbackHost.isNotBlank() && fallbackPort > 0) {
            servers.firstOrNull { it.matchesEndpoint(fallbackHost, fallbackPort) }?.let { return it }
        }
        // With no id or endpoint match, a server marked hasConnectedBefore is preferred over plain
        // list order.
        return servers.firstOrNull { it.hasConnectedBefore } ?: servers.firstOrNull()
    }

    fun nextId(servers: List<SavedServer>, selectedId: String): String {
        if (servers.isEmpty()) return ""
        val index = servers.indexOfFirst { it.id == selectedId }
        if (index < 0) return servers.first().id
        // An unknown id restarts at the first server. With 3 servers, index 2 wraps to (2 + 1) % 3
        // = 0.
        return servers[(index + 1) % servers.size].id
    }
}
