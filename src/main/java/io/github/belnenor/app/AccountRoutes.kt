/*
 * Connects two of MainActivity's screens to SettingsViewModel. Each route reads the view model's
 * flows with collectAsState, so the screen recomposes on every emission. Actions are passed either
 * as view-model method references or as small wrapper objects bound to the view model and
 * referenced by invoke. The account route also reaches the main view model and the voice service,
 * so that a hoster server connects through the normal connect form before going back.
 */
package io.github.belnenor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import io.github.belnenor.app.browser.InAppBrowser
import io.github.belnenor.app.protocol.ForumStaffLinks
import io.github.belnenor.app.protocol.HosterControlAction
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.ui.settings.AccountLoginScreen
import io.github.belnenor.app.ui.settings.ForumInboxScreen

/** The account screen (AppScreen.Account) on the settings view model's forum account, badges and hoster servers; back leads to Main. */
@Composable
internal fun MainActivity.AccountRoute(onBack: () -> Unit, onOpenForumInbox: () -> Unit) {
    // The screen reads every flow and action below from this one view model instance.
    val viewModel = settingsViewModel
    // Start, stop and restart all make one view-model call that differs only in the
    // HosterControlAction value. Connecting a hoster fills host and port and submits the form. It
    // connects only when submit returns a config, and goes back in either case.
    AccountLoginScreen(
        account = viewModel.account.collectAsState().value,
        forumAvatar = viewModel.forumAvatar.collectAsState().value,
        state = viewModel.badgesState.collectAsState().value,
        badgeImages = viewModel.badgeImages.collectAsState().value,
        badgeLoading = viewModel.badgeLoading.collectAsState().value,
        error = viewModel.loginError.collectAsState().value,
        busy = viewModel.loginInProgress.collectAsState().value,
        badgeError = viewModel.badgeError.collectAsState().value,
        onBack = onBack,
        onLogin = LoginForum(viewModel)::invoke,
        onLogout = LogoutForum(viewModel)::invoke,
        onClearError = ClearLoginError(viewModel)::invoke,
        onClearBadgeError = ClearBadgeError(viewModel)::invoke,
        onSyncBadges = viewModel::syncBadges,
        onEquipBadges = viewModel::equipBadges,
        hosters = viewModel.hosterServers.collectAsState().value,
        hosterIds = viewModel.hosterBusyIds.collectAsState().value,
        hosterNote = viewModel.hosterControlError.collectAsState().value,
        onRefreshHosterServers = RefreshHosterServers(viewModel)::invoke,
        // Through the connection form, as if typed there; the main screen shows the session
        onConnectHoster = { host, port ->
            mainViewModel.setHost(host)
            mainViewModel.setPort(port.toString())
            mainViewModel.submit()?.let { TeamSpeakService.connect(this, it) }
            onBack()
        },
        onStartHoster = { viewModel.controlHosterServer(it, HosterControlAction.START) },
        onStopHoster = { viewModel.controlHosterServer(it, HosterControlAction.STOP) },
        onRestartHoster = { viewModel.controlHosterServer(it, HosterControlAction.RESTART) },
        onOpenShop = { InAppBrowser.open(this, ForumStaffLinks.SHOP) },
        handshakeProofFresh = viewModel.handshakeProofFresh.collectAsState().value,
        handshakeRenewing = viewModel.handshakeRenewing.collectAsState().value,
        handshakeStatus = viewModel.handshakeRenewError.collectAsState().value,
        onRenewHandshake = RenewForumHandshake(viewModel)::invoke,
        onClearHandshakeRenewError = ClearHandshakeRenewError(viewModel)::invoke,
        onOpenForumInbox = onOpenForumInbox,
        onClearHosterControlError = ClearHosterControlError(viewModel)::invoke,
    )
}

/** The forum inbox (AppScreen.ForumInbox) on the settings view model's inbox state. */
@Composable
internal fun MainActivity.ForumInboxRoute(onBack: () -> Unit) {
    // The whole inbox comes from one state flow. Refresh, opening and closing conversations,
    // replies and new messages go through wrapper objects bound to the view model, and links open
    // in the in-app browser.
    val viewModel = settingsViewModel
    ForumInboxScreen(
        state = viewModel.forumInbox.collectAsState().value,
        onBack = onBack,
        onRefresh = LoadForumInbox(viewModel)::invoke,
        onOpenConversation = OpenForumConversation(viewModel)::invoke,
        onCloseConversation = CloseForumConversation(viewModel)::invoke,
        onSendReply = SendForumReply(viewModel)::invoke,
        onCompose = ComposeForumMessage(viewModel)::invoke,
        onOpenInBrowser = { InAppBrowser.open(this, it) },
    )
}
