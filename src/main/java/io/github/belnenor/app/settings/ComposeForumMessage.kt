/*
 * Sends a forum message through the inbox client and returns its Boolean.
 */
package io.github.belnenor.app.settings

suspend fun SettingsViewModel.composeForumMessage(
    authKey: String,
    recipient: String,
    message: String,
): Boolean = inboxApi.compose(authKey, recipient, message)
