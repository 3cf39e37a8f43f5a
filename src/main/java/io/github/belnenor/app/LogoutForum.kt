/*
 * Invoking it calls SettingsViewModel.logoutForum and returns whatever that call returns.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class LogoutForum(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.logoutForum()
}
