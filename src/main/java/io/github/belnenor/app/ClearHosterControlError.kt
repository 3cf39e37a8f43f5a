/*
 * Calling an instance delegates straight to SettingsViewModel.clearHosterControlError and passes
 * its result back unchanged.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class ClearHosterControlError(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.clearHosterControlError()
}
