/*
 * Maps a menu's expanded flag onto the shared open-menu id: expanding records this server's id,
 * and collapsing clears it.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

internal class FavoriteMenuToggle(
    private val server: SavedServer,
    private val menuServerId: androidx.compose.runtime.MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        menuServerId.value = if (expanded) server.id else null
    }
}
