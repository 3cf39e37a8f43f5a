/*
 * Builds the live-session screen from one TeamSpeakServiceState: a Column with the server header,
 * a divider, a tab row, a weighted lazy list showing either the flattened channel tree or the
 * sorted participant list, the microphone status, the action bar and the video bars. Every dialog
 * is driven by a remembered MutableState holder. List items, menus and buttons write to these
 * holders, and the blocks after the Column read them to decide which dialogs to emit. Capabilities
 * resolved from the user's own server groups gate the ban, permission, kick, group and channel
 * actions. Suspend callbacks run on a scope remembered here, so they are cancelled if this
 * composable leaves composition.
 */
package io.github.belnenor.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.parseConnectedServerLabel
import io.github.belnenor.app.protocol.HosterServer
import io.github.belnenor.app.protocol.PublicGtsServer
import io.github.belnenor.app.service.MicrophoneMode
import io.github.belnenor.app.service.ServerDetailInfo
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.FavoriteContact
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.ui.theme.LocalUiDesignTokens
import io.github.belnenor.app.ui.theme.UiDesignStyle
import io.github.belnenor.app.video.VideoBroadcastKind
import io.github.belnenor.app.whisper.WhisperList
import io.github.belnenor.audio.opus.SessionRecordMode
import io.github.belnenor.protocol.ChannelDetailInfo
import io.github.belnenor.protocol.ChannelTree
import io.github.belnenor.protocol.ChatTargetMode
import io.github.belnenor.protocol.ClientDetailInfo
import io.github.belnenor.protocol.MusicBotRequest
import io.github.belnenor.protocol.MusicBotStatus
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.ServerRights
import io.github.belnenor.protocol.Ts3Ban
import io.github.belnenor.protocol.Ts3Channel
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.Ts3PermissionGrant
import io.github.belnenor.protocol.WhisperEntryKind
import io.github.belnenor.protocol.WhisperTargetEntry
import java.io.File
import kotlinx.coroutines.launch

/**
 * The live session: the server header, the Channels and Users tabs, and the dialogs they open. The callbacks
 * are MainScreen's (its onDisconnect comes as [onDisconnectAll]).
 */
@Composable
internal fun ConnectedContent(
    modifier: Modifier,
    serviceState: TeamSpeakServiceState,
    savedServers: List<SavedServer>,
    favoriteContacts: List<FavoriteContact>,
    openServerSessions: List<SavedServer>,
    appSettings: AppSettings,
    hosterServers: List<HosterServer>,
    onDisconnectAll: () -> Unit,
    onConnectSavedServer: (SavedServer) -> Unit,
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
    onBanIdentity: suspend (String?, String?, String?, String?, Int) -> Boolean,
    onUpdateClientServerGroups: (Int, Set<Int>) -> Unit,
    onSetClientChannelGroup: (Int, Int, Int) -> Unit,
    onCreateServerGroup: suspend (String) -> Int?,
    onCreateChannelGroup: suspend (String) -> Int?,
    onAddServerGroupPermission: (Int, String, Int) -> Unit,
    onListGroupPermissions: suspend (Ts3GroupPermTarget) -> List<Ts3PermissionGrant>,
    onSetGroupPermission: suspend (Ts3GroupPermTarget, Ts3PermissionGrant) -> Boolean,
    onRemoveGroupPermission: suspend (Ts3GroupPermTarget, String) -> Boolean,
    onWhisperToClient: (Int, String?) -> Unit,
    onWhisperToChannel: (Int, String) -> Unit,
    onClearWhisper: () -> Unit,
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
    onStartScreenShare: (resultCode: Int, data: Intent) -> Unit,
    onStartCameraShare: () -> Unit,
    onStopVideoBroadcast: () -> Unit,
    onSwitchCamera: () -> Unit,
    onSetCameraTorch: (on: Boolean) -> Unit,
    onSetCameraQuality: (String) -> Unit,
    onSetCameraBitrate: (String) -> Unit,
    onToggleAway: () -> Unit,
    onWatchRemoteVideo: (Int) -> Unit,
    onStopWatchingRemoteVideo: () -> Unit,
    onEnterRemoteVideoPip: () -> Unit,
    onCreateChannel: suspend (String, Int, String?, String?) -> Int?,
    onEditChannel: suspend (Int, String, String?, String?) -> Boolean,
    onDeleteChannel: suspend (Int) -> Boolean,
    onEditServer: suspend (String, String?, String?, Int?, Boolean) -> Boolean,
    onUsePrivilegeKey: suspend (String) -> Boolean,
    onNoteServerConnected: (host: String, port: Int) -> Unit,
    onDismissPrivilegeTokenPrompt: (host: String, port: Int) -> Unit,
    onSaveRedeemedPrivilegeToken: (host: String, port: Int, keyName: String?) -> Unit,
    onStartVoiceRecording: (SessionRecordMode) -> Unit,
    onStopVoiceRecording: () -> Unit,
) {
    // Everything below is recomputed from this state and its snapshot on each recomposition, so
    // nothing derived here outlives a new service state.
    val state = serviceState
    val snapshot = state.snapshot
    // This scope is cancelled when ConnectedContent leaves composition, so channel create/edit,
    // server edit, privilege key and whisper list loads launched from here stop with the screen.
    val scope = rememberCoroutineScope()
    val uiTokens = LocalUiDesignTokens.current
    // True only for the TS3 design style. It is handed to channel and participant items to pick
    // their compact rendering.
    val ts3Compact = uiTokens.style == UiDesignStyle.TS3
    // May be null; every use below handles that. Null hides the privilege key dialog and makes the
    // switch-server dialog fall back to the plain onLeaveServerSession.
    val currentHostPort = parseConnectedServerLabel(state.serverLabel)
    val hiddenChannelLabel = stringResource(R.string.hidden_channel)
    val ownClientId = snapshot.ownClientId
    // If the own client id is null or not yet among the participants, this is an empty list, so
    // rights are resolved as if the user had no server groups.
    val ownGroupIds = snapshot.participants.firstOrNull { it.id == ownClientId }?.serverGroupIds.orEmpty()
    // The result gates the ban list (together with banListEnabled), the permission editor, and the
    // canKick/canBan/canManageGroups/canManageChannels flags passed to the channel and client
    // dialogs.
    val serverCapabilities = ServerRights.resolve(ownGroupIds, snapshot.serverGroups, appSettings.serverRightsEnabled, snapshot.ownPermissions)
    // Both the app setting and the canManageGroups capability are needed. The same flag goes to
    // the header body and to PermissionEditorDialog, so they agree on whether editing is allowed.
    val canEditPermissions = appSettings.permissionEditorEnabled && serverCapabilities.canManageGroups

    // Index 0 shows the channel tree. Any other index shows the participant list, because the list
    // below only tests for 0.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Holds the expanded channel ids as an IntArray. expandChannelListEffect receives this holder
    // and updates it when the tree or the current channel changes.
    val expandedChannelIds = remember { mutableStateOf(IntArray(0)) }
    val contextMenuChannel = remember { mutableStateOf<Ts3Channel?>(null) }
    // A non-null channel here shows the password join dialog. channelPassword and passwordVisible
    // are shared with that dialog's buttons, with list items and with JoinChannelButton, so all of
    // them see the same typed password.
    val passwordChannel = remember { mutableStateOf<Ts3Channel?>(null) }
    val channelPassword = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val channelDeleteTarget = remember { mutableStateOf<Ts3Channel?>(null) }
    // A target whose channel is null means "create", with parentId as the new channel's parent. A
    // target with a channel means "edit" that channel.
    val channelEditorTarget = remember { mutableStateOf<ChannelEditorTarget?>(null) }
    val channelInfoDetail = remember { mutableStateOf<ChannelDetailInfo?>(null) }
    val channelInfoLoading = remember { mutableStateOf(false) }
    val contextMenuParticipant = remember { mutableStateOf<Ts3Participant?>(null) }
    // While a participant is selected, a null prompt shows the client info dialog and any prompt
    // value replaces it with that prompt's dialog for the same participant.
    val clientPrompt = remember { mutableStateOf<ClientPrompt?>(null) }
    val infoDetail = remember { mutableStateOf<ClientDetailInfo?>(null) }
    val infoLoading = remember { mutableStateOf(false) }
    val musicBotTarget = remember { mutableStateOf<Ts3Participant?>(null) }
    val musicBotStatus = remember { mutableStateOf<MusicBotStatus?>(null) }
    val musicBotLoading = remember { mutableStateOf(false) }
    val menuOpenForKey = remember { mutableStateOf<String?>(null) }
    // These two string keys are shared by all participant rows, so at most one row's menu and one
    // row's expansion are open at a time.
    val expandedKey = remember { mutableStateOf<String?>(null) }
    val showServerInfo = remember { mutableStateOf(false) }
    val serverInfoLoading = remember { mutableStateOf(false) }
    val serverInfoDetail = remember { mutableStateOf<ServerDetailInfo?>(null) }
    val showServerEditor = remember { mutableStateOf(false) }
    // Set while a server edit is running; the confirm handler skips launching a second save while
    // it is true.
    val serverEditorSaving = remember { mutableStateOf(false) }
    val serverEditorAttempted = remember { mutableStateOf(false) }
    val showBanList = remember { mutableStateOf(false) }
    val permissionEditorTarget = remember { mutableStateOf<Ts3GroupPermTarget?>(null) }
    val showPermissionEditor = remember { mutableStateOf(false) }
    val showFavoriteContacts = remember { mutableStateOf(false) }
    val showSwitchServer = remember { mutableStateOf(false) }
    val showDisconnectConfirm = remember { mutableStateOf(false) }
    val weblistServers = remember { mutableStateOf(emptyList<PublicGtsServer>()) }
    // Holds the host/port pair whose privilege key prompt the user dismissed. It is passed to
    // connectedContentPrivilegePrompt together with the dialog flag.
    val skippedTokenPrompt = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val showPrivilegeKeyDialog = remember { mutableStateOf(false) }
    // Remembered once per composition; its showStreamPicker flag is opened from the action bar.
    val video = remember { ConnectedVideoState() }
    val showChat = remember { mutableStateOf(false) }
    val whisperLists = remember { mutableStateOf(emptyList<WhisperList>()) }
    val showWhisperListManager = remember { mutableStateOf(false) }
    val addToWhisperListEntry = remember { mutableStateOf<Pair<String, WhisperTargetEntry>?>(null) }
    // A non-null channel opens the channel files dialog inside ConnectedSessionDialogs; the
    // channel context menu sets it.
    val filesChannel = remember { mutableStateOf<Ts3Channel?>(null) }

    // Flattening reruns only when the channel list, the current channel or hidden-channel
    // visibility changes. Row channel ids serve as lazy-list keys, so they must be unique.
    val rows = remember(snapshot.channels, snapshot.currentChannelId, snapshot.canSeeHiddenChannels) {
        ChannelTree.flatten(snapshot.channels, snapshot.currentChannelId, snapshot.canSeeHiddenChannels)
    }
    // Keyed on Unit, so this runs once each time the composable enters composition.
    LaunchedEffect(Unit) { mainScreenConnectedContentWeblist(weblistServers) }
    // Reruns whenever the parsed host/port changes, including changes to or from null.
    LaunchedEffect(currentHostPort) { connectedContentNoteServer(currentHostPort, onEnsureOpenServerSession) }
    // Reruns when the connection phase, the host/port or the saved servers change. It receives the
    // two holders that control the privilege key prompt.
    LaunchedEffect(state.status.phase, currentHostPort, savedServers) {
        connectedContentPrivilegePrompt(state, currentHostPort, savedServers, onNoteServerConnected, skippedTokenPrompt, showPrivilegeKeyDialog)
    }
    // Builds the check and invokes it at once; it reruns only when the ban list setting flips.
    LaunchedEffect(appSettings.banListEnabled) { BanListCheck(appSettings, showBanList)() }
    // Keyed on the dialog flag, so opening server info starts a load. Closing it also reruns the
    // effect, with the flag false.
    LaunchedEffect(showServerInfo.value) { ServerInfoLoad(onLoadServerDetail, showServerInfo, serverInfoLoading, serverInfoDetail)() }
    // Keyed on both rows and the current channel, so moving to another channel updates the
    // expansion even if the rows object is unchanged.
    LaunchedEffect(rows, snapshot.currentChannelId) { expandChannelListEffect(rows, snapshot.currentChannelId, expandedChannelIds) }
    val openMusicBot = ConnectedContentOpenMusicBot(musicBotTarget, musicBotStatus)
    val openClientMenu = ConnectedContentOpenClientMenu(contextMenuParticipant)
    // Opens the private chat through the caller and then shows the chat panel. List items and the
    // client dialog share this path.
    val openPrivateChat = { id: Int, name: String -> onOpenChat(ChatTargetMode.PRIVATE, id, name); showChat.value = true }

    // Children are stacked in order. The list Box takes weight 1f, so it fills whatever height the
    // header, tabs, status, action bar and video bars leave.
    Column(modifier) {
        // The ban list entry is offered only when the setting is on and the user can ban. The
        // header also receives the dialog flags it opens.
        ConnectedContentBody(
            state, serverCapabilities, showServerEditor, showServerInfo, currentHostPort, hosterServers, weblistServers,
            appSettings.banListEnabled && serverCapabilities.canBan, canEditPermissions, showBanList, permissionEditorTarget,
            showPermissionEditor, onAudioRouteSelected, onAudioInputSelected, appSettings, showFavoriteContacts, showSwitchServer,
            openServerSessions, onDisconnectAll, openServerSessions, onLeaveServerSession, showDisconnectConfirm,
        ).Content()
        ConnectedContentDivider(uiTokens)
        // The tab row writes straight into selectedTab, which picks the list branch below.
        TabRow(selectedTabIndex = selectedTab.intValue) { ConnectedContentTabs(selectedTab.intValue, selectedTab) }
        Box(Modifier.weight(1f).fillMaxWidth()) { LazyColumn(Modifier.fillMaxSize()) {
            if (selectedTab.intValue == 0) {
                // The cache status row is shown only when the service reports a cached channel
                // tree timestamp.
                if (state.channelTreeCachedAtMs != null) item { ChannelListStatusItem(state)(this) }
                // Grouped once per list build, so each channel row looks up its members by channel
                // id instead of scanning all participants.
                val participantsByChannel = snapshot.participants.groupBy { it.channelId }
                // Keying by channel id keeps each row's item state with its channel as the tree
                // reorders. Compose rejects duplicate keys.
                items(rows, key = { it.channel.id }) { row ->
                    ChannelListItem(
                        row, snapshot.currentChannelId, state, participantsByChannel, appSettings, ts3Compact, expandedChannelIds,
                        uiTokens, contextMenuChannel, onJoinChannel, channelPassword, passwordVisible, passwordChannel,
                        hiddenChannelLabel, onWatchRemoteVideo, openMusicBot, openPrivateChat, openClientMenu,
                    )
                }
            } else {
                // Re-sorted on every build of the list content, with a comparator built from the
                // own client id. The channel map passed to each row is also rebuilt per item.
                val participants = snapshot.participants.sortedWith(DisplayNameThenComparator(OwnClientFirstComparator(ownClientId)))
                // Items are addressed by index but keyed by participant id, so row state follows
                // the participant after a re-sort.
                items(participants.size, key = { participants[it].id }) { index ->
                    ParticipantListItemContent(
                        participants, state, ownClientId, snapshot.channels.associateBy { it.id }, hiddenChannelLabel, openPrivateChat,
                        MaterialTheme.shapes.medium, uiTokens, appSettings, ts3Compact, onParticipantMutedChange, openMusicBot,
                        openClientMenu, { onWatchRemoteVideo(it.broadcastId) }, menuOpenForKey,
                        { contextMenuParticipant.value = it; clientPrompt.value = ClientPrompt.POKE }, expandedKey, onParticipantVolumeChange,
                    )(this, index)
                }
            }
        }
        // The overlay needs push-to-talk mode and the app setting. It sits in the same Box after
        // the list, so it draws over the list.
        if (state.microphoneMode == MicrophoneMode.PUSH_TO_TALK && appSettings.pttButtonEnabled) {
            PushToTalkOverlay(state, appSettings, onSettingsChange, onPushToTalkChanged)
        } }
        ConnectedContentMicrophoneStatus(state, appSettings)
        ConnectedActionBar(
            state, {
                // Opening the chat marks it read; the channel tab follows the channel the user is in.
                val mode = state.chat.activeMode
                // In channel mode the target is the user's current channel, or 0 when there is
                // none. For example, a user in channel 12 opens chat target 12. Other modes reuse
                // the chat's active target id, and the name is passed empty.
                onOpenChat(mode, if (mode == ChatTargetMode.CHANNEL) snapshot.currentChannelId ?: 0 else state.chat.activeTargetId, "")
                showChat.value = true
            },
            onToggleMicrophoneMute, onToggleDeafen, onSubscribeAllChannels, onToggleAway = onToggleAway, onClearWhisper = onClearWhisper,
            onOpenWhisperLists = { scope.launch { connectedContentShowWhisperListManager(onLoadWhisperLists, whisperLists, showWhisperListManager) } },
            onStartVoiceRecording = onStartVoiceRecording, onStopVoiceRecording = onStopVoiceRecording,
            onShareScreen = { video.onShareScreen(state, onStopVideoBroadcast) }, onWebcam = { video.onWebcam(state, onStopVideoBroadcast) },
            screenShareEnabled = appSettings.screenShareEnabled, screenShareBusy = state.videoBroadcastKind == VideoBroadcastKind.SCREEN,
            webcamEnabled = appSettings.webcamEnabled, webcamBusy = state.videoBroadcastKind == VideoBroadcastKind.CAMERA,
            liveStreamCount = state.remoteVideoStreams.size, watchingLiveStream = state.watchingBroadcastId > 0,
            onOpenLiveStreams = { video.showStreamPicker.value = true },
        )
        // Video bars get the shared video state and every video callback, so they handle starting,
        // stopping and watching streams below the action bar.
        ConnectedVideoBars(
            state, video, onStartScreenShare, onStartCameraShare, onStopVideoBroadcast, onSwitchCamera, onSetCameraTorch, onSetCameraQuality,
            onSetCameraBitrate, onWatchRemoteVideo, onStopWatchingRemoteVideo, onEnterRemoteVideoPip,
        )
    }
    // Chat, whisper lists, channel files, the saved recording.
    ConnectedSessionDialogs(
        state, showChat, whisperLists, showWhisperListManager, addToWhisperListEntry, filesChannel, hiddenChannelLabel, onOpenChat,
        onClosePrivateChat, onSendChatMessage, onLoadWhisperLists, onCreateWhisperList, onSaveWhisperList, onDeleteWhisperList,
        onActivateWhisperList, onAddWhisperListEntry, onListChannelFiles, onDownloadChannelFileResumable, onUploadChannelFile,
        onDeleteChannelFile, onCreateChannelDirectory,
    )

    // Channels: join with a password, the context menu, the editor, delete.
    passwordChannel.value?.let { channel ->
        AlertDialog(
            onDismissRequest = { passwordChannel.value = null },
            title = { JoinDialogTitle(channel, hiddenChannelLabel) },
            text = { PasswordField(channelPassword, passwordVisible) },
            confirmButton = { JoinDialogConfirmButton(onJoinChannel, channel, channelPassword, passwordChannel, passwordVisible) },
            dismissButton = { JoinDialogDismissButton(channelPassword, passwordVisible, passwordChannel) },
        )
    }
    // Clearing the detail and setting loading before the load, keyed on the channel id, stops the
    // dialog from showing a previously opened channel's detail. Reopening the menu restarts the
    // effect because it leaves composition when the menu closes.
    contextMenuChannel.value?.let { channel ->
        LaunchedEffect(channel.id) {
            channelInfoDetail.value = null
            channelInfoLoading.value = true
            connectedContentLoadChannelDetail(onLoadChannelDetail, channel, channelInfoDetail, channelInfoLoading)
        }
        // Every action first clears contextMenuChannel and then sets the next holder, so the
        // context menu and the dialog it opens never show together.
        ChannelContextDialog(
            channel, channelInfoDetail.value, hiddenChannelLabel, serverCapabilities.canManageChannels,
            joinButton = {
                JoinChannelButton(
                    channel.id == snapshot.currentChannelId, channel, contextMenuChannel, snapshot.currentChannelId, onJoinChannel,
                    channelPassword, passwordVisible, passwordChannel,
                )
            },
            dismissButton = { ContextMenuDismissButton(contextMenuChannel) },
            onDismiss = { contextMenuChannel.value = null },
            onEdit = { contextMenuChannel.value = null; channelEditorTarget.value = it },
            onDelete = { contextMenuChannel.value = null; channelDeleteTarget.value = channel },
            onSetSubscribed = { contextMenuChannel.value = null; onSetChannelSubscribed(channel.id, it) },
            onWhisper = { contextMenuChannel.value = null; onWhisperToChannel(channel.id, channel.name) },
            onFiles = { contextMenuChannel.value = null; filesChannel.value = channel },
        )
    }
    // The three initial values (name, topic, empty password) match the three labels, and the
    // confirm lambda destructures them in the same order.
    channelEditorTarget.value?.let { target ->
        val channel = target.channel
        // The title and confirm label both switch on whether the target has a channel, matching
        // the create/edit branch below.
        FieldsDialog(
            title = { Text(stringResource(if (channel == null) R.string.channel_create else R.string.channel_edit)) },
            labels = listOf({ ChannelNameLabel() }, { ChannelTopicOptionalLabel() }, { ChannelPasswordOptionalLabel() }),
            confirm = { ChannelEditorConfirmLabel(stringResource(if (channel == null) R.string.channel_create else R.string.save)) },
            onDismiss = { channelEditorTarget.value = null },
            initial = listOf(channel?.name.orEmpty(), target.topic, ""),
        ) { (name, topic, password) ->
            channelEditorTarget.value = null
            // The target is cleared before launching, so the dialog closes at once while the
            // request runs. The suspend calls' results are not read here.
            scope.launch {
                if (channel == null) {
                    // Only the create path uses target.parentId. The edit path works on the
                    // existing channel.
                    mainScreenConnectedContentCreateChannel(onCreateChannel, name, target.parentId, password, topic)
                } else {
                    mainScreenConnectedContentEditChannel(onEditChannel, channel, name, password, topic)
                }
            }
        }
    }
    // The delete confirmation is its own dialog because the context menu's onDelete clears the
    // menu and sets this target.
    channelDeleteTarget.value?.let { channel ->
        AlertDialog(
            onDismissRequest = { channelDeleteTarget.value = null },
            text = { ChannelDeleteMessage(channel, hiddenChannelLabel)() },
            confirmButton = { ChannelDeleteConfirmButton(scope, channelDeleteTarget, onDeleteChannel, channel)() },
            dismissButton = { ChannelDeleteCancelButton(channelDeleteTarget)() },
        )
    }

    // Clients: the client dialog and its prompts, the music bot, an incoming poke.
    contextMenuParticipant.value?.let { participant ->
        val close = { contextMenuParticipant.value = null; clientPrompt.value = null }
        // This reason label is shared by the ban, complain and kick prompts; the poke prompt uses
        // its own message label.
        val reason: @Composable () -> Unit = { ClientComplainLabel() }
        // Null shows the info dialog. MOVE, GROUPS, BAN and COMPLAIN have their own dialogs. Every
        // other prompt falls into the last branch, where POKE and KICK_CHANNEL are matched and
        // anything else is treated as a server kick.
        when (clientPrompt.value) {
            null -> {
                // Clearing infoDetail before loading keeps the previous participant's detail off
                // screen. Keyed on the participant id, so switching participants reloads.
                LaunchedEffect(participant.id) {
                    infoDetail.value = null
                    // infoLoading is handed to the loader, which manages it. The dialog reads only
                    // infoDetail.
                    mainScreenConnectedContentLoadClientDetail(onLoadClientDetail, participant, infoDetail, infoLoading)
                }
                ClientDialog(
                    participant, infoDetail.value, participant.id == ownClientId, serverCapabilities.canKick, serverCapabilities.canBan,
                    serverCapabilities.canManageGroups, serverCapabilities.canManageChannels, close, { clientPrompt.value = it },
                    onPrivateChat = { close(); openPrivateChat(participant.id, participant.displayName) },
                    onWhisper = { close(); onWhisperToClient(participant.id, participant.displayName) },
                    onAddToWhisperList = {
                        close()
                        addToWhisperListEntry.value = participant.displayName to WhisperTargetEntry(WhisperEntryKind.CLIENT, participant.id, participant.displayName)
                    },
                    onAddFavorite = { close(); onAddFavoriteContact(participant.uniqueIdentifier, participant.displayName) },
                    onGrantTalkPower = { close(); onGrantTalkPower(participant.id) },
                    onSetChannelCommander = { onSetChannelCommander(participant.id, it) },
                )
            }
            // The participant's current channel is passed so the dialog knows where the client is
            // now. Choosing a target closes everything and then moves.
            ClientPrompt.MOVE -> MoveClientDialog(snapshot.channels, participant.channelId, { close(); onMoveClient(participant.id, it) }, close)
            ClientPrompt.GROUPS -> ClientGroupsDialog(participant, snapshot, { serverGroups, channelGroup ->
                close()
                // Server groups are always sent. The channel group is sent only when it differs: a
                // client in group 5 who keeps 5 triggers no channel-group call.
                onUpdateClientServerGroups(participant.id, serverGroups)
                if (channelGroup != participant.channelGroupId) onSetClientChannelGroup(participant.id, participant.channelId, channelGroup)
            }, close)
            // The duration field is parsed leniently: "60" gives 60, while blank or non-numeric
            // text such as "1h" gives 0.
            ClientPrompt.BAN -> FieldsDialog(
                { Text(stringResource(R.string.client_ban)) }, listOf(reason, { Text(stringResource(R.string.client_ban_duration)) }),
                { Text(stringResource(R.string.client_ban)) }, close,
            ) { (text, duration) -> close(); onBanClient(participant.id, text, duration.toIntOrNull() ?: 0) }
            // Complaints take only a reason field, passed on unchanged after the dialog closes.
            ClientPrompt.COMPLAIN -> FieldsDialog({ ClientComplainTitleLabel() }, listOf(reason), { Text(stringResource(R.string.client_complain_title)) }, close) { (text) ->
                close()
                onComplainAboutClient(participant.id, text)
            }
            else -> {
                // The prompt value is read once into a local so the label, the field label and the
                // dispatch below all use the same value.
                val prompt = clientPrompt.value
                // Mapping: POKE gives the poke label, KICK_CHANNEL the channel-kick label, and any
                // other prompt the server-kick label.
                val label = stringResource(
                    when (prompt) {
                        ClientPrompt.POKE -> R.string.client_poke
                        ClientPrompt.KICK_CHANNEL -> R.string.client_kick_channel
                        else -> R.string.client_kick_server
                    },
                )
                // The title joins the action label and the display name, for example "Poke: Anna".
                // A poke asks for a message; kicks reuse the reason label.
                FieldsDialog(
                    { Text("$label: ${participant.displayName}") },
                    listOf(if (prompt == ClientPrompt.POKE) ({ Text(stringResource(R.string.client_poke_message)) }) else reason),
                    { Text(label) }, close,
                ) { (text) ->
                    close()
                    // The dispatch mirrors the label mapping above, so the action taken always
                    // matches the label the user saw.
                    when (prompt) {
                        ClientPrompt.POKE -> onPokeClient(participant.id, text)
                        ClientPrompt.KICK_CHANNEL -> onKickClientFromChannel(participant.id, text)
                        else -> onKickClient(participant.id, text)
                    }
                }
            }
        }
    }
    // The music bot dialog stays open while a target is set, sharing the status and loading
    // holders that openMusicBot writes.
    musicBotTarget.value?.let { MusicBotDialog(it, onControlMusicBot, musicBotTarget, musicBotStatus, musicBotLoading) }
    // Shown whenever the service holds an incoming poke. Both dismissing and acknowledging call
    // onDismissIncomingPoke, so the dialog goes away only once the service clears the poke.
    state.incomingPoke?.let { poke ->
        AlertDialog(
            onDismissRequest = onDismissIncomingPoke,
            title = { PokeIncomingTitle() },
            text = { Text("${poke.invokerName}: ${poke.message}") },
            confirmButton = { TextButton(onClick = onDismissIncomingPoke) { PokeAcknowledgeLabel() } },
        )
    }

    // Server: info, editor, bans, permissions, favourite contacts, switch, leave, privilege key.
    if (showServerInfo.value) {
        // Closing clears the flag, which also reruns the server info load effect keyed on that
        // flag.
        ServerInfoDialog(serverInfoDetail.value, serverInfoLoading.value, snapshot, state.connectionQuality, state.serverLabel.orEmpty()) {
            showServerInfo.value = false
        }
    }
    if (showServerEditor.value) {
        // The initial values are remembered, so fields opened with the current name, welcome
        // message, empty password and slot count are not reset while the dialog stays open.
        FieldsDialog(
            title = { ServerEditTitleLabel() },
            labels = listOf(
                { ServerEditNameLabel() }, { ServerEditWelcomeLabel() }, { Text(stringResource(R.string.server_password_label)) },
                { Text(stringResource(R.string.server_info_slots)) },
            ),
            confirm = { SaveTextButton.run { invoke() } },
            onDismiss = { showServerEditor.value = false },
            initial = remember { listOf(snapshot.serverName, snapshot.serverWelcomeMessage, "", snapshot.serverMaxClients.toString()) },
        ) { (name, welcome, password, maxClients) ->
            if (!serverEditorSaving.value) {
                // A blank password becomes null, and a non-numeric slot count such as "" becomes
                // null. ServerEditorSave gets the saving, attempted and visibility holders to
                // update.
                scope.launch {
                    ServerEditorSave(
                        onEditServer, name, welcome, password.ifBlank { null }, maxClients.toIntOrNull(), false,
                        serverEditorSaving, serverEditorAttempted, showServerEditor,
                    )()
                }
            }
        }
    }
    // Shown only while the flag is set; the flag is set from the header, which received the
    // combined ban permission.
    if (showBanList.value) BanListDialog(onListBans, onDeleteBan, onBanIdentity) { showBanList.value = false }
    if (showPermissionEditor.value) {
        // The editor gets the shared target and visibility holders and the same canEditPermissions
        // flag used for the header.
        PermissionEditorDialog(
            snapshot, permissionEditorTarget, showPermissionEditor, canEditPermissions, onCreateServerGroup, onCreateChannelGroup,
            onListGroupPermissions, onSetGroupPermission, onRemoveGroupPermission,
        )
    }
    if (showFavoriteContacts.value) {
        // Favourites are shown against the current participants, so the dialog can tell which
        // contacts are on this server.
        FavoriteContactsDialog(favoriteContacts, snapshot.participants, onAddFavoriteContact, onRemoveFavoriteContact) { showFavoriteContacts.value = false }
    }
    if (showSwitchServer.value) {
        // With a known host/port, leaving goes through MainScreenConnectedContentLeaveRequest with
        // the disconnect-confirm flag. Without one, onLeaveServerSession is passed through as is.
        SwitchServerDialog(
            openServerSessions, savedServers, currentHostPort?.first, currentHostPort?.second, onConnectSavedServer,
            currentHostPort?.let { MainScreenConnectedContentLeaveRequest(it, openServerSessions, appSettings, onLeaveServerSession, showDisconnectConfirm) }
                ?: onLeaveServerSession,
        ) { showSwitchServer.value = false }
    }
    if (showDisconnectConfirm.value) {
        // The message names the server, falls back to the connection label when the name is blank,
        // and to an empty string after that. Confirming clears the flag before leaving.
        AlertDialog(
            onDismissRequest = { showDisconnectConfirm.value = false },
            icon = DisconnectIcon,
            title = { Text(stringResource(R.string.disconnect)) },
            text = { Text(stringResource(R.string.disconnect_confirm_message, snapshot.serverName.ifBlank { state.serverLabel.orEmpty() })) },
            confirmButton = {
                TextButton(onClick = {
                    showDisconnectConfirm.value = false
                    leaveCurrentServer(currentHostPort, openServerSessions, onDisconnectAll, onLeaveServerSession)
                }) { Text(stringResource(R.string.disconnect)) }
            },
            dismissButton = { TextButton(onClick = { showDisconnectConfirm.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Needs both the flag and a known host/port; the null check lets the pair be destructured
    // below.
    if (showPrivilegeKeyDialog.value && currentHostPort != null) {
        val (host, port) = currentHostPort
        // Dismissing records the pair in skippedTokenPrompt and tells the caller, so the prompt is
        // not simply reopened for this server.
        FieldsDialog(
            title = { Text(stringResource(R.string.privilege_key_title)) },
            labels = listOf { Text(stringResource(R.string.privilege_key_optional)) },
            confirm = { Text(stringResource(R.string.privilege_key_use)) },
            onDismiss = {
                showPrivilegeKeyDialog.value = false
                skippedTokenPrompt.value = currentHostPort
                onDismissPrivilegeTokenPrompt(host, port)
            },
            message = stringResource(R.string.privilege_key_message),
        ) { (key) ->
            scope.launch {
                // The key is trimmed before use. If the action returns false the dialog stays
                // open; on success it closes and the same trimmed key is saved for this host and
                // port.
                if (UsePrivilegeKeyAction(onUsePrivilegeKey, key.trim())()) {
                    showPrivilegeKeyDialog.value = false
                    onSaveRedeemedPrivilegeToken(host, port, key.trim())
                }
            }
        }
    }
}
