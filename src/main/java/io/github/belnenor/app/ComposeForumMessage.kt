/*
 * Invoking it passes subject and message, in that order and unchanged, to
 * SettingsViewModel.composeForumMessage and returns its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class ComposeForumMessage(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke(subject: String, message: String) = viewModel.composeForumMessage(subject, message)
}
