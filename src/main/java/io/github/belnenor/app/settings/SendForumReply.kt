/*
 * Sends a reply to the detail's conversation, with any thrown exception caught and returned as a
 * failed Result.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.ForumConversationDetail

suspend fun SettingsViewModel.sendForumReply(
    authKey: String,
    detail: ForumConversationDetail,
    text: String,
): Result<Boolean> = runCatching { inboxApi.reply(authKey, detail.conversation, text) }
