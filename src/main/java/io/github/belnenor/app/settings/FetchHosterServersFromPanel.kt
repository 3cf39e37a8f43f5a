/*
 * Lists hoster servers from the panel, and returns an empty list instead of throwing on any
 * failure.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.HosterServer

suspend fun SettingsViewModel.fetchHosterServersFromPanel(authKey: String): List<HosterServer> =
    runCatching { hosterControlApi.fetchServers(authKey) }.getOrElse { emptyList() }
