/*
 * Invoking it calls SettingsViewModel.dismissWhatsNew and returns that call's result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class ConfirmWhatsNew(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.dismissWhatsNew()
}
