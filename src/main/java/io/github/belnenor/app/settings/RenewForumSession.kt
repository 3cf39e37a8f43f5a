/*
 * Restores the stored forum session data into forumSession, then renews it and returns the renewed
 * data.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.ForumAuthException
import io.github.belnenor.app.protocol.ForumSessionData

suspend fun SettingsViewModel.renewForumSession(): ForumSessionData {
    // Missing stored data throws ForumAuthException.
    val data = accountRepository.loadSessionData() ?: throw ForumAuthException("Not logged in")
    forumSession.restoreSession(data)
    return forumSession.renew()
}
