/*
 * Builds the app's main screen: a scaffold whose top bar shows the app name and a settings button,
 * then a column of status and error lines, then one of two bodies chosen by `connected`. When
 * connected, nearly every callback and state value is forwarded unchanged to ConnectedContent,
 * which owns the live-session UI. When not connected, the column shows an optional strip of open
 * server-session tabs, the saved-server favourites list, and a dialog for opening another server
 * tab. The only state held here is the remembered flag for that dialog; everything else comes from
 * the caller and flows back through the callbacks. StatusMessage renders each status or error line
 * and picks its colour from the connection phase.
 */
package io.github.belnenor.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.ConnectionFormState
import io.github.belnenor.app.R
import io.github.belnenor.app.parseConnectedServerLabel
import io.github.belnenor.app.protocol.ForumInboxNotice
import io.github.belnenor.app.protocol.HosterServer
import io.github.belnenor.app.service.ServerDetailInfo
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.FavoriteContact
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.whisper.WhisperList
import io.github.belnenor.audio.opus.SessionRecordMode
import io.github.belnenor.protocol.ChannelDetailInfo
import io.github.belnenor.protocol.ChatTargetMode
import io.github.belnenor.protocol.ClientDetailInfo
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.MusicBotRequest
import io.github.belnenor.protocol.MusicBotStatus
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Ban
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionGrant
import io.github.belnenor.protocol.WhisperTargetEntry
import java.io.File

/**
 * The main screen: status messages on top, then either the live session
 * ([ConnectedContent]) or the saved-server list with its session tabs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(
    connected: Boolean,
    serviceState: TeamSpeakServiceState,
    onDisconnect: () -> Unit,
    savedServers: List<SavedServer>,
    favoriteContacts: List<FavoriteContact>,
    /** All currently open server sessions. */
    openServerSessions: List<SavedServer>,
    appSettings: AppSettings,
    hosterServers: List<HosterServer>,
    onConnectSavedServer: (SavedServer) -> Unit,
    /** Leaves one open server session. */
    onLeaveServerSession: (SavedServer) -> Unit,
    onEnsureOpenServerSession: (String, Int) -> Unit,
    onAddFavoriteContact: (String, String) -> Unit,
    onRemoveFavoriteContact: (String) -> Unit,
    onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    onParticipantMutedChange: (String, Boolean) -> Unit,
    onParticipantVolumeChange: (String, Int) -> Unit,
    onAudioRouteSelected: (Int) -> Unit,
    onAudioInputSelected: (Int?) -> Unit,
    onPushToTalkChanged: (Boolean) -> Unit,
    onJoinChannel: (Int, String) -> Unit,
    onToggleMicrophoneMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onOpenChat: (ChatTargetMode, Int, String) -> Unit,
    onClosePrivateChat: (Int) -> Unit,
    onSendChatMessage: (String) -> Unit,
    onSubscribeAllChannels: () -> Unit,
    onSetChannelSubscribed: (Int, Boolean) -> Unit,
    /** Whether the live-session limit has been reached. */
    liveSessionLimitReached: Boolean,
    onPokeClient: (Int, String) -> Unit,
    onDismissIncomingPoke: () -> Unit,
    onKickClient: (Int, String) -> Unit,
    onKickClientFromChannel: (Int, String) -> Unit,
    onMoveClient: (Int, Int) -> Unit,
    onGrantTalkPower: (Int) -> Unit,
    onSetChannelCommander: (Int, Boolean) -> Unit,
    onComplainAboutClient: (Int, String) -> Unit,
    onBanClient: (Int, String, Int) -> Unit,
    onListBans: suspend () -> List<Ts3Ban>,
    onDeleteBan: suspend (Int) -> Boolean,
    // Identifier bans
    onBanIdentity: suspend (String?, String?, String?, String?, Int) -> Boolean,
    // Server/channel groups
    onUpdateClientServerGroups: (Int, Set<Int>) -> Unit,
    onSetClientChannelGroup: (Int, Int, Int) -> Unit,
    onCreateServerGroup: suspend (String) -> Int?,
    onCreateChannelGroup: suspend (String) -> Int?,
    onAddServerGroupPermission: (Int, String, Int) -> Unit,
    // Permission & group-management data
    onListGroupPermissions: suspend (Ts3GroupPermTarget) -> List<Ts3PermissionGrant>,
    onSetGroupPermission: suspend (Ts3GroupPermTarget, Ts3PermissionGrant) -> Boolean,
    onRemoveGroupPermission: suspend (Ts3GroupPermTarget, String) -> Boolean,
    // Directed whisper
    onWhisperToClient: (Int, String?) -> Unit,
    onWhisperToChannel: (Int, String) -> Unit,
    onClearWhisper: () -> Unit,
    // Whisper lists
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    onCreateWhisperList: suspend (String) -> WhisperList?,
    onSaveWhisperList: suspend (WhisperList) -> Unit,
    onDeleteWhisperList: suspend (String) -> Unit,
    onActivateWhisperList: (WhisperList) -> Unit,
    onAddWhisperListEntry: suspend (String, WhisperTargetEntry) -> Unit,
    onLoadClientDetail: suspend (Int) -> ClientDetailInfo?,
    onControlMusicBot: suspend (MusicBotRequest) -> MusicBotStatus?,
    onLoadChannelDetail: suspend (Int) -> ChannelDetailInfo?,
    onLoadServerDetail: suspend () -> ServerDetailInfo?,
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    onDownloadChannelFile: suspend (Int, String) -> ByteArray?,
    onDownloadChannelFileResumable: suspend (Int, String, String?) -> File?,
    onUploadChannelFile: suspend (Int, String, ByteArray) -> Boolean,
    onDeleteChannelFile: suspend (Int, String) -> Boolean,
    onCreateChannelDirectory: suspend (Int, String) -> Boolean,
    /** Starts screen sharing (needs the MediaProjection consent intent). */
    onStartScreenShare: (resultCode: Int, data: Intent) -> Unit,
    onStartCameraShare: () -> Unit,
    /** Ends the live video broadcast. */
    onStopVideoBroadcast: () -> Unit,
    /** Switches the camera used for the camera share. */
    onSwitchCamera: () -> Unit,
    /** Turns the camera torch on or off. */
    onSetCameraTorch: (on: Boolean) -> Unit,
    /** Switches the camera share's quality preset. */
    onSetCameraQuality: (String) -> Unit,
    /** Switches the camera share's target bitrate. */
    onSetCameraBitrate: (String) -> Unit,
    /** Toggles away mode. */
    onToggleAway: () -> Unit,
    /** Starts watching this client's live video stream. */
    onWatchRemoteVideo: (Int) -> Unit,
    /** Stops watching remote video. */
    onStopWatchingRemoteVideo: () -> Unit,
    onEnterRemoteVideoPip: () -> Unit,
    // Channel & virtual-server administration
    onCreateChannel: suspend (
        String, Int, String?, String?,
    ) -> Int?,
    onEditChannel: suspend (Int, String, String?, String?) -> Boolean,
    onDeleteChannel: suspend (Int) -> Boolean,
    onEditServer: suspend (String, String?, String?, Int?, Boolean) -> Boolean,
    // Privilege-key flows.
    onUsePrivilegeKey: suspend (String) -> Boolean,
    onNoteServerConnected: (host: String, port: Int) -> Unit,
    onDismissPrivilegeTokenPrompt: (host: String, port: Int) -> Unit,
    onSaveRedeemedPrivilegeToken: (host: String, port: Int, keyName: String?) -> Unit,
    // Manual voice recording.
    onStartVoiceRecording: (SessionRecordMode) -> Unit,
    onStopVoiceRecording: () -> Unit,
    /** The active server tab host:port, if any. */
    hostPort: Pair<String, Int>?,
    forumInbox: ForumInboxNotice?,
    onOpenForumInbox: () -> Unit,
    updateVersion: String?,
    onOpenAppUpdate: () -> Unit,
    onConnectHosterServer: (HosterServer) -> Unit,
    onOpenAccount: () -> Unit,
    form: ConnectionFormState,
    onSaveServer: (SavedServer) -> Unit,
    onDeleteServer: (String) -> Unit,
    onMoveServer: (Int, Int) -> Unit,
    onCancelConnection: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // "Open new server tab" dialog state.
    var showOpenNewTab by remember { mutableStateOf(false) }
    // The scaffold's contentPadding is applied to the column below so the status lines and content
    // start beneath the top bar instead of under it. The settings action calls onOpenSettings
    // directly and uses SettingsIcon as the button's content. The showOpenNewTab flag above is
    // read only in the disconnected branch. Nothing resets it when `connected` turns true, so a
    // dialog left open reappears once the screen returns to the disconnected branch.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = { IconButton(onClick = onOpenSettings, content = SettingsIcon) },
            )
        },
    ) { contentPadding ->
        Column(
            modifier =
            Modifier
                .fillMaxSize()
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Status and error messages shown above the content.
            serviceState.status.detail?.let { StatusMessage(serviceState.status.phase, it) }
            // Microphone, channel, audio-routing and recording errors are always passed
            // ConnectionPhase.ERROR, so they take the error colour whatever the real connection
            // phase is. Only the status detail above uses the live phase. Each source that is null
            // is skipped and the others still show. Several lines can stack at once, always in
            // this fixed order: status detail, microphone, channel, audio routing, last recording
            // error.
            serviceState.microphoneError?.let { StatusMessage(ConnectionPhase.ERROR, it) }
            serviceState.channelError?.let { StatusMessage(ConnectionPhase.ERROR, it) }
            // The routing error sits on the nested audioRouting object rather than directly on
            // serviceState, so it is read through that object.
            serviceState.audioRouting.error?.let { StatusMessage(ConnectionPhase.ERROR, it) }
            serviceState.lastRecordingError?.let { StatusMessage(ConnectionPhase.ERROR, it) }

            // Both branches give their body weight(1f) inside this column, so the body takes
            // whatever height is left after the variable number of status lines, from zero to
            // five.
            if (connected) {
                // Every callback is passed under the same name except onDisconnect, which becomes
                // onDisconnectAll. A callback added to MainScreen for the live session must also
                // be added to this call, or ConnectedContent never receives it. Form, hostPort,
                // forumInbox, updateVersion, the hoster connect callback, onOpenAccount and the
                // server-list editing callbacks are not passed here. They are used only in the
                // disconnected branch below.
                ConnectedContent(
                    modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    serviceState = serviceState,
                    savedServers = savedServers,
                    favoriteContacts = favoriteContacts,
                    openServerSessions = openServerSessions,
                    appSettings = appSettings,
                    hosterServers = hosterServers,
                    onDisconnectAll = onDisconnect,
                    onConnectSavedServer = onConnectSavedServer,
                    onLeaveServerSession = onLeaveServerSession,
                    onEnsureOpenServerSession = onEnsureOpenServerSession,
                    onAddFavoriteContact = onAddFavoriteContact,
                    onRemoveFavoriteContact = onRemoveFavoriteContact,
                    onSettingsChange = onSettingsChange,
                    onParticipantMutedChange = onParticipantMutedChange,
                    onParticipantVolumeChange = onParticipantVolumeChange,
                    onAudioRouteSelected = onAudioRouteSelected,
                    onAudioInputSelected = onAudioInputSelected,
                    onPushToTalkChanged = onPushToTalkChanged,
                    onJoinChannel = onJoinChannel,
                    onToggleMicrophoneMute = onToggleMicrophoneMute,
                    onToggleDeafen = onToggleDeafen,
                    onOpenChat = onOpenChat,
                    onClosePrivateChat = onClosePrivateChat,
                    onSendChatMessage = onSendChatMessage,
                    onSubscribeAllChannels = onSubscribeAllChannels,
                    onSetChannelSubscribed = onSetChannelSubscribed,
                    liveSessionLimitReached = liveSessionLimitReached,
                    onPokeClient = onPokeClient,
                    onDismissIncomingPoke = onDismissIncomingPoke,
                    onKickClient = onKickClient,
                    onKickClientFromChannel = onKickClientFromChannel,
                    onMoveClient = onMoveClient,
                    onGrantTalkPower = onGrantTalkPower,
                    onSetChannelCommander = onSetChannelCommander,
                    onComplainAboutClient = onComplainAboutClient,
                    onBanClient = onBanClient,
                    onListBans = onListBans,
                    onDeleteBan = onDeleteBan,
                    onBanIdentity = onBanIdentity,
                    onUpdateClientServerGroups = onUpdateClientServerGroups,
                    onSetClientChannelGroup = onSetClientChannelGroup,
                    onCreateServerGroup = onCreateServerGroup,
                    onCreateChannelGroup = onCreateChannelGroup,
                    onAddServerGroupPermission = onAddServerGroupPermission,
                    onListGroupPermissions = onListGroupPermissions,
                    onSetGroupPermission = onSetGroupPermission,
                    onRemoveGroupPermission = onRemoveGroupPermission,
                    onWhisperToClient = onWhisperToClient,
                    onWhisperToChannel = onWhisperToChannel,
                    onClearWhisper = onClearWhisper,
                    onLoadWhisperLists = onLoadWhisperLists,
                    onCreateWhisperList = onCreateWhisperList,
                    onSaveWhisperList = onSaveWhisperList,
                    onDeleteWhisperList = onDeleteWhisperList,
                    onActivateWhisperList = onActivateWhisperList,
                    onAddWhisperListEntry = onAddWhisperListEntry,
                    onLoadClientDetail = onLoadClientDetail,
                    onControlMusicBot = onControlMusicBot,
                    onLoadChannelDetail = onLoadChannelDetail,
                    onLoadServerDetail = onLoadServerDetail,
                    onListChannelFiles = onListChannelFiles,
                    onDownloadChannelFile = onDownloadChannelFile,
                    onDownloadChannelFileResumable = onDownloadChannelFileResumable,
                    onUploadChannelFile = onUploadChannelFile,
                    onDeleteChannelFile = onDeleteChannelFile,
                    onCreateChannelDirectory = onCreateChannelDirectory,
                    onStartScreenShare = onStartScreenShare,
                    onStartCameraShare = onStartCameraShare,
                    onStopVideoBroadcast = onStopVideoBroadcast,
                    onSwitchCamera = onSwitchCamera,
                    onSetCameraTorch = onSetCameraTorch,
                    onSetCameraQuality = onSetCameraQuality,
                    onSetCameraBitrate = onSetCameraBitrate,
                    onToggleAway = onToggleAway,
                    onWatchRemoteVideo = onWatchRemoteVideo,
                    onStopWatchingRemoteVideo = onStopWatchingRemoteVideo,
                    onEnterRemoteVideoPip = onEnterRemoteVideoPip,
                    onCreateChannel = onCreateChannel,
                    onEditChannel = onEditChannel,
                    onDeleteChannel = onDeleteChannel,
                    onEditServer = onEditServer,
                    onUsePrivilegeKey = onUsePrivilegeKey,
                    onNoteServerConnected = onNoteServerConnected,
                    onDismissPrivilegeTokenPrompt = onDismissPrivilegeTokenPrompt,
                    onSaveRedeemedPrivilegeToken = onSaveRedeemedPrivilegeToken,
                    onStartVoiceRecording = onStartVoiceRecording,
                    onStopVoiceRecording = onStopVoiceRecording,
                )
            } else {
                // Not connected: session tabs (if any) above the saved-server list.
                Column(
                    modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Server session tabs, when server switching is enabled and sessions are open.
                    if (appSettings.serverSwitchEnabled && openServerSessions.isNotEmpty()) {
                        // The tab strip shows only when server switching is enabled and at least
                        // one session is open. selectedId is the id of the first open session
                        // whose endpoint matches hostPort; when hostPort is null, both values
                        // passed to matchesEndpoint are null. selectedIndex is left null, so
                        // selection goes by id only. listeningIds collects the ids of open
                        // sessions with a background-listen label that parses to their endpoint. A
                        // label that parseConnectedServerLabel cannot parse gives null, fails the
                        // `== true` check and is ignored. For example, with sessions A and B and
                        // one label that parses to A's host and port, the set is {A.id}.
                        ServerSessionTabRow(
                            sessions = openServerSessions,
                            selectedId = openServerSessions.firstOrNull { it.matchesEndpoint(hostPort?.first, hostPort?.second) }?.id,
                            selectedIndex = null,
                            listeningIds = openServerSessions.filter { server ->
                                serviceState.backgroundListenLabels.toSet().any { label ->
                                    parseConnectedServerLabel(label)?.let { server.matchesEndpoint(it.first, it.second) } == true
                                }
                            }.mapTo(HashSet()) { it.id },
                            showAddTab = savedServers.isNotEmpty() && !liveSessionLimitReached,
                            onSelect = onConnectSavedServer,
                            onClose = onLeaveServerSession,
                            onAddTab = { showOpenNewTab = true },
                        )
                    }
                    // weight(1f) here splits the disconnected column again. The tab row keeps its
                    // own height, and this box fills the remaining space so the favourites list
                    // can use all of it.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The nickname shown falls back to appSettings.lastNickname when the
                        // form's nickname is blank, meaning empty or only whitespace. For example,
                        // a form value of "  " shows the last nickname instead. Both onConnect and
                        // onReconnect are wired to onConnectSavedServer, so the list's connect and
                        // reconnect actions do the same thing here. The current connection phase
                        // and the serverSwitchEnabled setting are passed through as they are. The
                        // inbox, update and hoster entries are handed on without any change.
                        ServerFavoritesContent(
                            savedServers = savedServers,
                            nickname = form.nickname.ifBlank { appSettings.lastNickname },
                            phase = serviceState.status.phase,
                            onConnect = onConnectSavedServer,
                            onReconnect = onConnectSavedServer,
                            serverSwitchEnabled = appSettings.serverSwitchEnabled,
                            onSaveServer = onSaveServer,
                            onDeleteServer = onDeleteServer,
                            onMoveServer = onMoveServer,
                            onCancelConnection = onCancelConnection,
                            forumInbox = forumInbox,
                            onOpenForumInbox = onOpenForumInbox,
                            updateVersion = updateVersion,
                            onOpenUpdate = onOpenAppUpdate,
                            hosterServers = hosterServers,
                            onConnectHoster = onConnectHosterServer,
                            onOpenAccount = onOpenAccount,
                        )
                    }
                }

                // "Open new server tab" dialog, opened from the session tab strip above.
                if (showOpenNewTab) {
                    // The dialog is composed only while showOpenNewTab is true and only while
                    // disconnected. Its onDismiss is the one place that clears the flag again. The
                    // active endpoint is split out of hostPort into host and port; both are null
                    // when no server tab is active. The connect and leave callbacks are the same
                    // ones the tab strip uses, so choosing or leaving a server here has the same
                    // effect as doing it from a tab.
                    SwitchServerDialog(
                        openServerSessions = openServerSessions,
                        savedServers = savedServers,
                        activeHost = hostPort?.first,
                        activePort = hostPort?.second,
                        onConnectSavedServer = onConnectSavedServer,
                        onLeaveServerSession = onLeaveServerSession,
                        onDismiss = { showOpenNewTab = false },
                    )
                }
            }
        }
    }

}

/** One status or error line above the main screen's content; ERROR lines use the error colour. */
@Composable
internal fun StatusMessage(phase: ConnectionPhase, text: String) {
    // The colour depends only on the phase. ConnectionPhase.ERROR gives colorScheme.error, and
    // every other phase gives onSurfaceVariant, so a status detail in a normal phase reads as
    // secondary text. Each line spans the full width with 16dp horizontal and 4dp vertical padding
    // in bodySmall, which is why stacked messages sit close together above the content.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        color = if (phase == ConnectionPhase.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
