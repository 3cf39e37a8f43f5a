/*
 * Operator invoke hands the call to SettingsViewModel.clearLoginError and returns its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class ClearLoginError(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.clearLoginError()
}
