/*
 * Invoking it with a ForumConversation hands that object to
 * SettingsViewModel.openForumConversation and returns the view model's result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.protocol.ForumConversation
import io.github.belnenor.app.settings.SettingsViewModel

internal class OpenForumConversation(
    private val viewModel: SettingsViewModel,
) {
    operator fun invoke(conversation: ForumConversation) = viewModel.openForumConversation(conversation)
}
