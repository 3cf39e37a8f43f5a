/*
 * Fetches the full detail of one conversation through the inbox client, returning failures as a
 * failed Result instead of throwing.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.ForumConversation
import io.github.belnenor.app.protocol.ForumConversationDetail

suspend fun SettingsViewModel.openForumConversationResult(
    authKey: String,
    conversation: ForumConversation,
): Result<ForumConversationDetail> = runCatching {
    inboxApi.fetchConversation(authKey, conversation)
}
