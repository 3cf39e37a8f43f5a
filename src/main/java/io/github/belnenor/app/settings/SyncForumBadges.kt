/*
 * Syncs forum badge state through badgeApi using the given auth key.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.protocol.ForumBadgesState

suspend fun SettingsViewModel.syncForumBadges(authKey: String): ForumBadgesState =
    badgeApi.sync(authKey)
