/*
 * Invoking an instance calls SettingsViewModel.refreshHosterServers with no arguments and returns
 * its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class RefreshHosterServers(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.refreshHosterServers()
}
