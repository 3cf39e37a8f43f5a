/*
 * Invoking it calls SettingsViewModel.clearHandshakeRenewError with no arguments and returns its
 * result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class ClearHandshakeRenewError(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.clearHandshakeRenewError()
}
