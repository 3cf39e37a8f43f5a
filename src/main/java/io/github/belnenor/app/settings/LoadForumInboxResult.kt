/*
 * Loads the forum conversation list, returning any thrown exception as a failed Result.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.ForumConversation

suspend fun SettingsViewModel.loadForumInboxResult(
    authKey: String,
): Result<List<ForumConversation>> = runCatching {
    inboxApi.fetchConversations(authKey)
}
