/*
 * Invoking an instance calls SettingsViewModel.downloadAppUpdate and hands back whatever that call
 * returns.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class DownloadAppUpdate(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.downloadAppUpdate()
}
