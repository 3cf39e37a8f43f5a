/*
 * Builds the main screen from three sources: MainViewModel for the connect form, saved servers,
 * favorites and open tabs; SettingsViewModel for app settings, hoster servers, the forum inbox
 * notice and update state; and the service state the caller passes in. Nearly every voice action
 * is a lambda on the nullable serviceBinder, so while the service is unbound those actions do
 * nothing and the list and Boolean queries fall back to an empty list or false. Going to Account
 * or Settings is done by writing the shared screen state.
 */
package io.github.belnenor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.ui.MainScreen
import io.github.belnenor.app.update.AppUpdateUiState
import io.github.belnenor.protocol.ConnectionPhase

/** The main screen, its parameters joined to MainViewModel, SettingsViewModel and the voice service's binder. */
@Composable
internal fun MainActivity.MainActivityMainScreen(
    screen: MutableState<AppScreen>,
    state: TeamSpeakServiceState,
    onOpenAppUpdate: () -> Unit,
) {
    // Host and port of the live session, taken from the service's server label. Leaving a tab
    // compares against these, and when parsing yields null both are passed on as null.
    val hostPort = parseConnectedServerLabel(state.serverLabel)
    // Snapshot of the form for this composition. The hoster connect callback reuses its nickname,
    // so it sees the nickname as it stood at the last recomposition.
    val form = mainViewModel.form.collectAsState().value
    // One connect path shared by saved servers, tab switching and hoster servers. The view model
    // turns the server into a config and starts nothing when it returns null; otherwise
    // TeamSpeakService.connect is given that config.
    val connect: (SavedServer) -> Unit = { server -> mainViewModel.connectSavedServer(server)?.let { TeamSpeakService.connect(this, it) } }
    // Stops the service session first and then empties the open-tab list, so no background tab is
    // left after a full disconnect. Cancelling a pending connection calls only the service half
    // and keeps the tabs.
    val disconnect = { TeamSpeakService.disconnect(this); mainViewModel.clearOpenServerSessions() }
    // connected is true in both CONNECTED and RECONNECTING, so the connected layout stays while
    // the link is restored. Mute, deafen and away send the inverse of the flag in the state
    // captured at this composition, e.g. microphoneMuted false sends true. Opening the forum inbox
    // only increments forumInboxOpenNonce rather than changing screen. updateVersion is null
    // unless the update state is Available. Connecting a hoster server builds a SavedServer from
    // its name, host and port plus the form's nickname.
    MainScreen(
        connected = state.status.phase == ConnectionPhase.CONNECTED || state.status.phase == ConnectionPhase.RECONNECTING,
        serviceState = state,
        onDisconnect = disconnect,
        savedServers = mainViewModel.savedServers.collectAsState().value,
        favoriteContacts = mainViewModel.favoriteContacts.collectAsState().value,
        openServerSessions = mainViewModel.openServerSessions.collectAsState().value,
        appSettings = settingsViewModel.settings.collectAsState().value,
        hosterServers = settingsViewModel.hosterServers.collectAsState().value,
        onConnectSavedServer = connect,
        onLeaveServerSession = { server ->
            // The service holds one live session, so leaving a background tab only drops it from the list.
            when (val result = mainViewModel.leaveServerSession(server, hostPort?.first, hostPort?.second)) {
                is LeaveServerSessionResult.SwitchTo -> connect(result.server)
                // SwitchTo reconnects, through the shared connect path, to the server the view
                // model picked. DisconnectAll runs the full disconnect. Any other result leaves
                // the service alone.
                LeaveServerSessionResult.DisconnectAll -> disconnect()
                else -> Unit
            }
        },
        onEnsureOpenServerSession = EnsureOpenServerSession(mainViewModel)::invoke,
        onAddFavoriteContact = mainViewModel::addFavoriteContact,
        onRemoveFavoriteContact = mainViewModel::removeFavoriteContact,
        onSettingsChange = SettingsUpdateRef(settingsViewModel),
        onParticipantMutedChange = { key, muted -> serviceBinder?.setParticipantMuted(key, muted) },
        onParticipantVolumeChange = { key, volume -> serviceBinder?.setParticipantVolume(key, volume) },
        onAudioRouteSelected = { serviceBinder?.selectAudioRoute(it) },
        onAudioInputSelected = { serviceBinder?.selectAudioInput(it) },
        onPushToTalkChanged = { serviceBinder?.setPushToTalkActive(it) },
        onJoinChannel = { id, password -> serviceBinder?.joinChannel(id, password) },
        onToggleMicrophoneMute = { serviceBinder?.setMicrophoneMuted(!state.microphoneMuted) },
        onToggleDeafen = { serviceBinder?.setDeafened(!state.deafened) },
        onOpenChat = { mode, id, name -> serviceBinder?.openChat(mode, id, name) },
        onClosePrivateChat = { serviceBinder?.closePrivateChat(it) },
        onSendChatMessage = { serviceBinder?.sendChatMessage(it) },
        onSubscribeAllChannels = { serviceBinder?.subscribeAllChannels() },
        onSetChannelSubscribed = { id, subscribed -> serviceBinder?.setChannelSubscribed(id, subscribed) },
        liveSessionLimitReached = false, // one live session: opening a tab switches to it
        onPokeClient = { id, message -> serviceBinder?.pokeClient(id, message) },
        onDismissIncomingPoke = { serviceBinder?.dismissIncomingPoke() },
        onKickClient = { id, reason -> serviceBinder?.kickClient(id, reason) },
        onKickClientFromChannel = { id, reason -> serviceBinder?.kickClientFromChannel(id, reason) },
        onMoveClient = { id, channelId -> serviceBinder?.moveClient(id, channelId) },
        onGrantTalkPower = { serviceBinder?.grantTalkPower(it) },
        onSetChannelCommander = { id, enabled -> serviceBinder?.setChannelCommander(id, enabled) },
        onComplainAboutClient = { id, message -> serviceBinder?.complainAboutClient(id, message) },
        onBanClient = { id, reason, seconds -> serviceBinder?.banClient(id, reason, seconds) },
        onListBans = { serviceBinder?.listBans().orEmpty() },
        onDeleteBan = { serviceBinder?.deleteBan(it) ?: false },
        onBanIdentity = ::banIdentity,
        onUpdateClientServerGroups = { id, groups -> serviceBinder?.updateClientServerGroups(id, groups) },
        onSetClientChannelGroup = { id, channelId, groupId -> serviceBinder?.setClientChannelGroup(id, channelId, groupId) },
        onCreateServerGroup = ::createServerGroup,
        onCreateChannelGroup = ::createChannelGroup,
        onAddServerGroupPermission = { groupId, permission, value -> serviceBinder?.addServerGroupPermission(groupId, permission, value) },
        onListGroupPermissions = ::listGroupPermissions,
        onSetGroupPermission = ::setGroupPermission,
        onRemoveGroupPermission = ::removeGroupPermission,
        onWhisperToClient = { id, nickname -> serviceBinder?.whisperToClient(id, nickname) },
        onWhisperToChannel = { id, name -> serviceBinder?.whisperToChannel(id, name) },
        onClearWhisper = { serviceBinder?.clearWhisper() },
        onLoadWhisperLists = ::loadWhisperLists,
        onCreateWhisperList = ::createWhisperList,
        onSaveWhisperList = ::saveWhisperList,
        onDeleteWhisperList = ::deleteWhisperList,
        onActivateWhisperList = { serviceBinder?.activateWhisperList(it) },
        onAddWhisperListEntry = ::addWhisperListEntry,
        onLoadClientDetail = ::fetchClientDetail,
        onControlMusicBot = ::controlMusicBot,
        onLoadChannelDetail = ::fetchChannelDetail,
        onLoadServerDetail = ::fetchServerDetail,
        onListChannelFiles = ::listChannelFiles,
        onDownloadChannelFile = ::downloadChannelFile,
        onDownloadChannelFileResumable = { id, path, name -> downloadChannelFileResumable(id, path, name.orEmpty()) },
        onUploadChannelFile = UploadChannelFileAction(this)::invoke,
        onDeleteChannelFile = DeleteChannelFileAction(this)::invoke,
        onCreateChannelDirectory = CreateChannelDirectoryAction(this)::invoke,
        // voice recording joins the binder here
        onStartScreenShare = { code, data -> serviceBinder?.startScreenShare(code, data) },
        onStartCameraShare = { serviceBinder?.startCameraShare() },
        onStopVideoBroadcast = { serviceBinder?.stopVideoBroadcast() },
        onSwitchCamera = { serviceBinder?.switchCamera() },
        onSetCameraTorch = { serviceBinder?.setCameraTorch(it) },
        onSetCameraQuality = { serviceBinder?.setCameraQuality(it) },
        onSetCameraBitrate = { serviceBinder?.setCameraBitrate(it) },
        onToggleAway = { serviceBinder?.setAway(!state.awayActive, settingsViewModel.settings.value.awayMessage) },
        onWatchRemoteVideo = { serviceBinder?.watchRemoteVideo(it) },
        onStopWatchingRemoteVideo = { serviceBinder?.stopWatchingRemoteVideo() },
        onEnterRemoteVideoPip = { enterPictureInPictureMode(android.app.PictureInPictureParams.Builder().build()) },
        onCreateChannel = { name, parentId, password, topic -> CreateChannelAction(this)(name, parentId, password.orEmpty(), topic.orEmpty()) },
        onEditChannel = { id, name, password, topic -> EditChannelAction(this)(id, name, password.orEmpty(), topic.orEmpty()) },
        onDeleteChannel = DeleteChannelAction(this)::invoke,
        onEditServer = EditServerAction(this)::invoke,
        onUsePrivilegeKey = UsePrivilegeKeyAction(this)::invoke,
        onNoteServerConnected = mainViewModel::noteServerConnected,
        onDismissPrivilegeTokenPrompt = mainViewModel::dismissPrivilegeTokenPrompt,
        onSaveRedeemedPrivilegeToken = { host, port, key -> key?.let { mainViewModel.saveRedeemedPrivilegeToken(host, port, it) } },
        onStartVoiceRecording = { serviceBinder?.startVoiceRecording(it) },
        onStopVoiceRecording = { serviceBinder?.stopVoiceRecording() },
        hostPort = hostPort,
        forumInbox = settingsViewModel.forumInboxNotice.collectAsState().value,
        onOpenForumInbox = { forumInboxOpenNonce.intValue++ },
        updateVersion = (settingsViewModel.appUpdate.collectAsState().value as? AppUpdateUiState.Available)?.info?.versionName,
        onOpenAppUpdate = onOpenAppUpdate,
        onConnectHosterServer = { connect(SavedServer(name = it.name, host = it.host, port = it.port, nickname = form.nickname)) },
        onOpenAccount = { screen.value = AppScreen.Account },
        form = form,
        onSaveServer = SaveServer(mainViewModel)::invoke,
        onDeleteServer = DeleteServer(mainViewModel)::invoke,
        onMoveServer = mainViewModel::moveServer,
        onCancelConnection = { TeamSpeakService.disconnect(this) },
        onOpenSettings = { screen.value = AppScreen.Settings },
    )
}
