/*
 * Invoking it passes the reply text unchanged to SettingsViewModel.sendForumReply and returns its
 * result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class SendForumReply(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke(message: String) = viewModel.sendForumReply(message)
}
