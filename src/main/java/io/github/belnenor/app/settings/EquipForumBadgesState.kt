/*
 * Equips the given badge ids through the badge client and returns the resulting badge state.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.protocol.ForumBadgesState

suspend fun SettingsViewModel.equipForumBadgesState(
    authKey: String,
    badgeIds: List<Int>,
): ForumBadgesState = badgeApi.equip(authKey, badgeIds)
