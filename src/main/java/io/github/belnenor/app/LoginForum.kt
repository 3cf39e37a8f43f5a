/*
 * Invoking it passes username, then password, unchanged to SettingsViewModel.loginForum and
 * returns its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class LoginForum(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke(username: String, password: String) = viewModel.loginForum(username, password)
}
