/*
 * Invoking it forwards to SettingsViewModel.clearBadgeError and returns that call's result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class ClearBadgeError(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.clearBadgeError()
}
