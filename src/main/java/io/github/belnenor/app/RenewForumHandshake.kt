/*
 * Invoking an instance calls SettingsViewModel.renewForumHandshake with no arguments and returns
 * its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class RenewForumHandshake(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.renewForumHandshake()
}
