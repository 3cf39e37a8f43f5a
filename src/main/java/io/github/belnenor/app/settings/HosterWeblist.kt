package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.PublicGtsServer
import io.github.belnenor.app.protocol.PublicGtsServerDirectory

/**
 * Fetches the public server weblist, or returns null when the fetch fails.
 */
suspend fun SettingsViewModel.hosterWeblist(): List<PublicGtsServer>? =
    runCatching { PublicGtsServerDirectory.fetch() }.getOrNull()
