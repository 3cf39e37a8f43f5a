/*
 * Invoking it triggers SettingsViewModel.loadForumInbox and returns that call's result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class LoadForumInbox(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.loadForumInbox()
}
