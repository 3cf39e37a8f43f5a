/*
 * Invoking it runs SettingsViewModel.completeTutorial and returns whatever that call returns.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class CompleteTutorial(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.completeTutorial()
}
