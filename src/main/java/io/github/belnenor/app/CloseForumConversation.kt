/*
 * Invoking an instance calls SettingsViewModel.closeForumConversation with no arguments and yields
 * its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class CloseForumConversation(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke() = viewModel.closeForumConversation()
}
