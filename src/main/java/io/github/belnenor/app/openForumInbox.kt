/*
 * Opens the forum inbox when the nonce is nonzero and the account is logged in, loading inbox data
 * before switching screens.
 */
package io.github.belnenor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.belnenor.app.settings.GreenTeaAccountState

internal suspend fun MainActivity.openForumInbox(
    forumInboxOpenNonce: State<Int>,
    account: State<GreenTeaAccountState>,
    forumInboxBackScreen: MutableState<AppScreen>,
    screen: MutableState<AppScreen>,
) {
    // A nonce of zero opens nothing; any other value continues.
    if (forumInboxOpenNonce.value == 0) return
    // Logged-out accounts never reach the inbox.
    if (!account.value.loggedIn) return
    settingsViewModel.loadForumInbox()
    // Records Main as the back target, whatever screen was showing.
    forumInboxBackScreen.value = AppScreen.Main
    screen.value = AppScreen.ForumInbox
}
