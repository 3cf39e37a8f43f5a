package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class DismissWhatsNew(
    private val viewModel: SettingsViewModel,
) {
    /**
     * Same view model call as ConfirmWhatsNew.
     */
    operator fun invoke() = viewModel.dismissWhatsNew()
}
