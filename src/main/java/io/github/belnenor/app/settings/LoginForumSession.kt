/*
 * Logs into the forum session with a trimmed username and the password unchanged.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.ForumSessionData

suspend fun SettingsViewModel.loginForumSession(
    username: String,
    password: String,
): ForumSessionData = forumSession.login(username.trim(), password)
