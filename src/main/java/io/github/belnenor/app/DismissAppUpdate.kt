/*
 * Invoking it calls SettingsViewModel.dismissAppUpdate with no arguments and returns its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class DismissAppUpdate(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.dismissAppUpdate()
}
