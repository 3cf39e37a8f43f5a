/*
 * Draws the Compose controls for a connected session: the action bar, the chat dialog with its
 * private-chat tabs, and the host that shows the session's other dialogs. These functions read a
 * TeamSpeakServiceState and report user actions through callbacks instead of changing service
 * state themselves. Their own state is small: the record-mode picker flag, the chat draft, the
 * chat scroll position and the saved-recording holder. ConnectedSessionDialogs also uses
 * MutableState holders owned by the caller, which decide which dialog is open, and it clears them
 * on dismiss. ConnectedActionBar builds its circular buttons with ActionCircleButton. ChatDialog
 * filters messages to the active conversation and hands its private tabs to PrivateChatPicker.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.belnenor.app.R
import io.github.belnenor.app.service.OpenPrivateChat
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.ui.theme.tokenSurface
import io.github.belnenor.app.whisper.WhisperList
import io.github.belnenor.app.whisper.WhisperListRepository
import io.github.belnenor.audio.opus.SessionRecordMode
import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ChatTargetMode
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel
import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.WhisperTargetEntry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Draws two rows from state: the whisper chips, then a horizontally scrolling row of circular
 * buttons that each call their own callback. The optional callbacks default to no-op lambdas.
 * Screen share and webcam buttons appear only while their enabled flag is true, and the
 * live-stream button only while liveStreamCount is above zero. The record button does not start a
 * recording by itself; it opens a mode picker that this function owns.
 */
@Composable
fun ConnectedActionBar(
    state: TeamSpeakServiceState,
    onOpenChat: () -> Unit,
    onToggleMicrophoneMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onSubscribeAllChannels: () -> Unit,
    onShareScreen: () -> Unit = {},
    onWebcam: () -> Unit = {},
    onToggleAway: () -> Unit = {},
    onClearWhisper: () -> Unit = {},
    onOpenWhisperLists: () -> Unit = {},
    screenShareEnabled: Boolean = true,
    screenShareBusy: Boolean = false,
    webcamEnabled: Boolean = true,
    webcamBusy: Boolean = false,
    liveStreamCount: Int = 0,
    watchingLiveStream: Boolean = false,
    onOpenLiveStreams: () -> Unit = {},
    onStartVoiceRecording: (SessionRecordMode) -> Unit = {},
    onStopVoiceRecording: () -> Unit = {},
) {
    // Plain remember, not rememberSaveable, so an open picker returns to closed when the activity
    // is recreated.
    var showRecordPicker by remember { mutableStateOf(false) }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This chip is marked selected whenever a whisper label is active, and a tap
                // always opens the whisper lists. The clear chip next to it exists only in that
                // same case.
                FilterChip(
                    selected = state.activeWhisperLabel != null,
                    onClick = onOpenWhisperLists,
                    label = { WhisperChipLabel(state) },
                )
                if (state.activeWhisperLabel != null) {
                    FilterChip(
                        selected = false,
                        onClick = onClearWhisper,
                        label = { Text(stringResource(R.string.whisper_clear)) },
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
            // Modifier order matters here. The outer padding spaces the token surface from the
            // screen edges, and tokenSurface is applied to those padded bounds. The scroll lets
            // the buttons run past the width, and the inner padding insets them inside the
            // surface.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .tokenSurface(MaterialTheme.shapes.large)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
        // Chat button, with a badge built from state.
        BadgedBox(
            badge = { ConnectedBadge(state) },
        ) {
            ConnectedActionIcon(onOpenChat)
        }
        // The description names what a tap would do: while muted it reads as unmute, otherwise as
        // mute. The deafen, away and webcam buttons follow the same pattern.
        ActionCircleButton(
            active = state.microphoneMuted,
            onClick = onToggleMicrophoneMute,
            contentDescription = stringResource(if (state.microphoneMuted) R.string.mic_unmute else R.string.mic_mute),
        ) {
            MicrophoneIcon(state)
        }
        ActionCircleButton(
            active = state.deafened,
            onClick = onToggleDeafen,
            contentDescription = stringResource(if (state.deafened) R.string.deafen_off else R.string.deafen_on),
        ) {
            DeafenIcon(state)
        }
        // screenShareBusy only highlights the button; taps still go to onShareScreen either way.
        if (screenShareEnabled) {
            ActionCircleButton(
                active = screenShareBusy,
                onClick = onShareScreen,
                contentDescription = stringResource(R.string.screen_share_title),
            ) { Icon(Icons.Default.ScreenShare, null, modifier = Modifier.size(24.dp)) }
        }
        ActionCircleButton(
            active = state.awayActive,
            onClick = onToggleAway,
            contentDescription = stringResource(if (state.awayActive) R.string.away_off else R.string.away_on),
        ) { Icon(Icons.Default.BeachAccess, null, modifier = Modifier.size(24.dp)) }
        // While a recording runs, a tap stops it at once. Otherwise it only opens the picker
        // below, and recording starts when a mode is chosen there.
        ActionCircleButton(
            active = state.recordingActive,
            onClick = {
                if (state.recordingActive) {
                    onStopVoiceRecording()
                } else {
                    showRecordPicker = true
                }
            },
            contentDescription = stringResource(
                if (state.recordingActive) R.string.record_voice_stop else R.string.record_voice,
            ),
        ) { Icon(Icons.Default.FiberManualRecord, null, modifier = Modifier.size(24.dp)) }
        if (webcamEnabled) {
            // The key reads the latest onWebcam, so the wrapper lambda is rebuilt whenever the
            // callback changes and always calls the current one.
            val webcamClick by rememberUpdatedState(onWebcam)
            val onWebcamClick: () -> Unit = remember(webcamClick) { { webcamClick() } }
            ActionCircleButton(
                active = webcamBusy,
                onClick = onWebcamClick,
                contentDescription = stringResource(if (webcamBusy) R.string.webcam_stop else R.string.webcam_title),
            ) { Icon(Icons.Default.Videocam, null, modifier = Modifier.size(24.dp)) }
        }
        // Shown while at least one stream exists. The badge carries the count, and the button is
        // highlighted while watchingLiveStream is true.
        if (liveStreamCount > 0) {
            val currentOnOpenLiveStreams by rememberUpdatedState(onOpenLiveStreams)
            BadgedBox(
                badge = { LiveStreamBadge(liveStreamCount) },
            ) {
                LiveStreamIcon(
                    active = watchingLiveStream,
                    onClick = currentOnOpenLiveStreams,
                )
            }
        }
        // This button is never drawn as active.
        ActionCircleButton(
            active = false,
            onClick = onSubscribeAllChannels,
            contentDescription = stringResource(R.string.channel_subscribe_manage),
        ) { Icon(Icons.Default.RssFeed, null, modifier = Modifier.size(24.dp)) }
            }
        }
    }

    // Cancel sits in the confirm slot and, like a dismiss, closes the picker without recording.
    // Each mode button closes the picker first and then starts recording with SELF or CHANNEL.
    if (showRecordPicker) {
        AlertDialog(
            onDismissRequest = { showRecordPicker = false },
            confirmButton = {
                TextButton(onClick = { showRecordPicker = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.record_voice)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = {
                        showRecordPicker = false
                        onStartVoiceRecording(SessionRecordMode.SELF)
                    }) { Text(stringResource(R.string.record_voice_self)) }
                    TextButton(onClick = {
                        showRecordPicker = false
                        onStartVoiceRecording(SessionRecordMode.CHANNEL)
                    }) { Text(stringResource(R.string.record_voice_channel)) }
                }
            },
        )
    }
}

/**
 * Draws a 48dp circular tap target that centres its content in a 24dp box. When active it uses
 * primaryContainer with onPrimaryContainer; when not, it uses onSurface over the surface colour at
 * 82% alpha. The description sits on the clickable box, so it also covers the icon inside.
 */
@Composable
internal fun ActionCircleButton(
    active: Boolean,
    onClick: () -> Unit,
    contentDescription: String,
    content: @Composable () -> Unit,
) {
    val contentColor = if (active) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    val containerColor = if (active) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surface.copy(alpha = 0.82f)
    }
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(containerColor)
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // Material3 Icon tints with LocalContentColor by default, so icons passed in take the
        // active or inactive colour without their own tint.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                content()
            }
        }
    }
}

/**
 * Shows the chat in a dialog that takes 96% of the width and 86% of the height. The mode chips
 * call onSelectMode with a target id: 0 for server, the current channel id (0 if none) for
 * channel, and the last open private chat's client id for private. From the filtered messages it
 * derives the header, the empty hint and the auto-scroll. Send passes the draft unchanged and then
 * clears it.
 */
@Composable
fun ChatDialog(
    state: TeamSpeakServiceState,
    onDismiss: () -> Unit,
    onSelectMode: (ChatTargetMode, Int) -> Unit,
    onClosePrivateChat: (Int) -> Unit,
    onSend: (String) -> Unit,
) {
    // rememberSaveable keeps an unsent draft across recreation. Once the caller removes the dialog
    // from composition the draft is dropped, so a reopened chat starts empty.
    var draft by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // The filter runs again only when the messages, the mode, the target or the own client id
    // change, not on unrelated state updates. The own id goes to the match rule along with mode
    // and target.
    val filtered = remember(
        state.chat.messages,
        state.chat.activeMode,
        state.chat.activeTargetId,
        state.snapshot.ownClientId,
    ) {
        state.chat.messages.filter {
            it.matchesActiveConversation(
                state.chat.activeMode,
                state.chat.activeTargetId,
                state.snapshot.ownClientId,
            )
        }
    }
    // A nickname is looked up only for a private chat with a positive target id; an id of 0 or
    // below means no peer has been picked.
    val peerNickname = remember(
        state.chat.activeMode,
        state.chat.activeTargetId,
        state.chat.openPrivateChats,
        state.snapshot.participants,
    ) {
        if (state.chat.activeMode == ChatTargetMode.PRIVATE && state.chat.activeTargetId > 0) {
            resolvePrivateChatNickname(
                state.chat.activeTargetId,
                state.chat.openPrivateChats,
                state.snapshot.participants,
            )
        } else {
            null
        }
    }
    // For example, in PRIVATE mode with target 7, if neither the participants nor the open chats
    // have a non-blank nickname, the header becomes chat_private_with with "7".
    val headerTitle = when (state.chat.activeMode) {
        ChatTargetMode.SERVER -> stringResource(R.string.chat_server)
        ChatTargetMode.CHANNEL -> stringResource(R.string.chat_channel)
        ChatTargetMode.PRIVATE -> if (peerNickname != null) {
            stringResource(R.string.chat_private_with, peerNickname)
        } else {
            stringResource(R.string.chat_private)
        }
    }
    // Null means no hint: in PRIVATE mode the hint appears only while no peer is picked (target id
    // 0 or below).
    val emptyChatHintRes = when (state.chat.activeMode) {
        ChatTargetMode.SERVER -> R.string.chat_empty_server
        ChatTargetMode.CHANNEL -> R.string.chat_empty_channel
        ChatTargetMode.PRIVATE ->
            if (state.chat.activeTargetId <= 0) R.string.chat_select_user else null
    }

    // Keyed on the message count, so the list jumps to the newest message whenever the count
    // changes, including a switch to a conversation of a different length. A change that keeps the
    // count the same does not scroll.
    LaunchedEffect(filtered.size) {
        if (filtered.isNotEmpty()) listState.animateScrollToItem(filtered.lastIndex)
    }

    // Only PRIVATE mode without a peer blocks sending; server and channel modes can always send.
    val canSendPrivate = state.chat.activeMode != ChatTargetMode.PRIVATE ||
        state.chat.activeTargetId > 0
    // usePlatformDefaultWidth = false lets the fractional width below go past the platform's
    // default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.86f),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FilterChip(
                        selected = state.chat.activeMode == ChatTargetMode.SERVER,
                        onClick = { onSelectMode(ChatTargetMode.SERVER, 0) },
                        label = { Text(stringResource(R.string.chat_server)) },
                    )
                    Spacer(Modifier.width(8.dp))
                    FilterChip(
                        selected = state.chat.activeMode == ChatTargetMode.CHANNEL,
                        onClick = { onSelectMode(ChatTargetMode.CHANNEL, state.snapshot.currentChannelId ?: 0) },
                        label = { Text(stringResource(R.string.chat_channel)) },
                    )
                    Spacer(Modifier.width(8.dp))
                    // Disabled while no private chat is open. A tap picks the last entry of
                    // openPrivateChats, not the one shown as active.
                    FilterChip(
                        selected = state.chat.activeMode == ChatTargetMode.PRIVATE,
                        onClick = {
                            val existing = state.chat.openPrivateChats.lastOrNull()
                            if (existing != null) {
                                onSelectMode(ChatTargetMode.PRIVATE, existing.clientId)
                            }
                        },
                        enabled = state.chat.openPrivateChats.isNotEmpty(),
                        label = { Text(if (state.chat.activeMode == ChatTargetMode.PRIVATE) headerTitle else stringResource(R.string.chat_private)) },
                    )
                }
                // The tab row is offered in every mode whenever at least one private chat is open,
                // so a peer can be picked from server or channel view.
                if (state.chat.openPrivateChats.isNotEmpty()) {
                    PrivateChatPicker(
                        openPrivateChats = state.chat.openPrivateChats,
                        messages = state.chat.messages,
                        ownClientId = state.snapshot.ownClientId,
                        participants = state.snapshot.participants,
                        activeTargetId = state.chat.activeTargetId,
                        onSelect = { onSelectMode(ChatTargetMode.PRIVATE, it) },
                        onClose = onClosePrivateChat,
                    )
                }
                // Shown only when the filtered list is empty and the mode has a hint.
                if (filtered.isEmpty() && emptyChatHintRes != null) {
                    Text(
                        text = stringResource(emptyChatHintRes),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // weight(1f) gives the message list the height left over after the chips, tabs,
                // hint and input rows, so the input stays on screen.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items carry no key, so Compose matches them by position.
                    items(filtered) { msg ->
                        ChatBubble(msg)
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        FavoriteEditorField(
                            value = draft,
                            onValueChange = { draft = it },
                            label = stringResource(R.string.chat_hint),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = stringResource(R.string.chat_underlinks_hint),
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Needs a draft that is not blank and a valid target. The draft is sent as
                    // typed, surrounding spaces included.
                    PrimaryButton(
                        text = stringResource(R.string.chat_send),
                        enabled = draft.isNotBlank() && canSendPrivate,
                        onClick = {
                            onSend(draft)
                            draft = ""
                        },
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Calls the same onDismiss as a tap outside the dialog.
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(R.string.cancel))
                    }
                }
            }
        }
    }
}

/**
 * Builds tabs only for open private chats that already have at least one message with that peer.
 * For example, with open chats for clients 3 and 5 and messages only with 5, one tab for 5 is
 * shown. If no chat qualifies, it shows the pick-a-user hint while no peer is active, and nothing
 * at all if a peer is already active.
 */
@Composable
private fun PrivateChatPicker(
    openPrivateChats: List<OpenPrivateChat>,
    messages: List<ChatMessage>,
    ownClientId: Int?,
    participants: List<Ts3Participant>,
    activeTargetId: Int,
    onSelect: (Int) -> Unit,
    onClose: (Int) -> Unit,
) {
    val visibleTabs = openPrivateChats.filter { chat ->
        messages.any { msg -> msg.matchesPrivatePeer(chat.clientId, ownClientId) }
    }
    if (visibleTabs.isEmpty()) {
        if (activeTargetId <= 0) {
            Text(
                text = stringResource(R.string.chat_select_user),
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The clientId is used as the LazyRow key, so keys must be unique. An open chat listed
        // twice for the same client would break the row.
        items(visibleTabs, key = { it.clientId }) { chat ->
            PrivateChatTab(
                chat = chat,
                openPrivateChats = openPrivateChats,
                participants = participants,
                activeTargetId = activeTargetId,
                onSelect = onSelect,
                onClose = onClose,
            )
        }
    }
}

/**
 * Draws one tab: it is selected when its client is the active target, a tap on the chip selects
 * it, and the trailing close icon has its own clickable that sends the id to onClose. The icon's
 * description includes the resolved name.
 */
@Composable
private fun PrivateChatTab(
    chat: OpenPrivateChat,
    openPrivateChats: List<OpenPrivateChat>,
    participants: List<Ts3Participant>,
    activeTargetId: Int,
    onSelect: (Int) -> Unit,
    onClose: (Int) -> Unit,
) {
    val name = resolvePrivateChatNickname(chat.clientId, openPrivateChats, participants)
    FilterChip(
        selected = chat.clientId == activeTargetId,
        onClick = PrivateChatPickerSelectAction(onSelect, chat),
        label = { Text(name) },
        trailingIcon = {
            Icon(
                Icons.Default.Close,
                stringResource(R.string.chat_close_private, name),
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = PrivateChatPickerCloseAction(onClose, chat)),
            )
        },
    )
}

/**
 * Tries the live participant's nickname first, then the nickname stored with the open chat, and
 * finally the id as text; blank nicknames are skipped at each step. For example, client 12 with a
 * blank participant nickname and a non-blank stored one gets the stored one; with neither it gets
 * "12".
 */
private fun resolvePrivateChatNickname(
    clientId: Int,
    openPrivateChats: List<OpenPrivateChat>,
    participants: List<Ts3Participant>,
): String =
    participants.firstOrNull { it.id == clientId }?.nickname?.takeIf { it.isNotBlank() }
        ?: openPrivateChats.firstOrNull { it.clientId == clientId }?.nickname?.takeIf { it.isNotBlank() }
        ?: clientId.toString()

/**
 * System messages become one full-width small line, "[time] text", with no bubble. Other messages
 * get a "sender · time" line over a bubble, aligned to the end and in primaryContainer when
 * outgoing, and to the start in a translucent surfaceVariant when incoming. A blank sender name
 * shows as "…".
 */
@Composable
internal fun ChatBubble(message: ChatMessage) {
    // Uses 24-hour HH:mm in the device's default locale and time zone, computed once per
    // timestamp. For example, a timestamp of 0 in a UTC zone gives "00:00".
    val time = remember(message.timestampMs) {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestampMs))
    }
    if (message.isSystem) {
        ChatLinkedText(
            raw = "[$time] ${message.message}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val alignment = if (message.outgoing) Alignment.End else Alignment.Start
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = alignment,
    ) {
        Text(
            text = "${message.invokerName.ifBlank { "…" }} · $time",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Surface(
            shape = MaterialTheme.shapes.large,
            color = if (message.outgoing) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.88f)
            },
            tonalElevation = if (message.outgoing) 1.dp else 0.dp,
        ) {
            ChatLinkedText(
                raw = message.message,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * The dialogs the action bar and the channel and client dialogs open: the chat, the whisper lists, adding a
 * target to a list, a channel's files, and the saved recording. Their open state comes from ConnectedContent.
 */
@Composable
internal fun ConnectedSessionDialogs(
    state: TeamSpeakServiceState,
    showChat: MutableState<Boolean>,
    whisperLists: MutableState<List<WhisperList>>,
    showWhisperListManager: MutableState<Boolean>,
    addToWhisperListEntry: MutableState<Pair<String, WhisperTargetEntry>?>,
    filesChannel: MutableState<Ts3Channel?>,
    hiddenChannelLabel: String,
    onOpenChat: (ChatTargetMode, Int, String) -> Unit,
    onClosePrivateChat: (Int) -> Unit,
    onSendChatMessage: (String) -> Unit,
    onLoadWhisperLists: suspend () -> List<WhisperList>,
    onCreateWhisperList: suspend (String) -> WhisperList?,
    onSaveWhisperList: suspend (WhisperList) -> Unit,
    onDeleteWhisperList: suspend (String) -> Unit,
    onActivateWhisperList: (WhisperList) -> Unit,
    onAddWhisperListEntry: suspend (String, WhisperTargetEntry) -> Unit,
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    onDownloadChannelFileResumable: suspend (Int, String, String?) -> File?,
    onUploadChannelFile: suspend (Int, String, ByteArray) -> Boolean,
    onDeleteChannelFile: suspend (Int, String) -> Boolean,
    onCreateChannelDirectory: suspend (Int, String) -> Boolean,
) {
    // The context feeds the whisper group presets and the recording share button.
    val context = LocalContext.current
    // Coroutines started here are cancelled when this composable leaves composition, so an
    // unfinished list or file action started from a dialog stops with it.
    val scope = rememberCoroutineScope()
    if (showChat.value) {
        // Closing marks read what came in while the chat was open, as opening does.
        val close = { showChat.value = false; onOpenChat(state.chat.activeMode, state.chat.activeTargetId, "") }
        ChatDialog(state, close, { mode, id -> onOpenChat(mode, id, "") }, onClosePrivateChat, onSendChatMessage)
    }
    // Activating a list also closes the manager. Create, rename, delete and add-entry run as
    // coroutines, and create, rename and add-entry reload the lists into whisperLists afterwards
    // so the dialog shows the result. A rename saves a copy of the list with the new name.
    if (showWhisperListManager.value) {
        WhisperListManagerDialog(
            lists = whisperLists.value,
            onDismiss = { showWhisperListManager.value = false },
            onActivate = { onActivateWhisperList(it); showWhisperListManager.value = false },
            onCreate = { scope.launch { onCreateWhisperList(it); loadWhisperLists(onLoadWhisperLists, whisperLists) } },
            onRename = { list, name -> scope.launch { onSaveWhisperList(list.copy(name = name)); loadWhisperLists(onLoadWhisperLists, whisperLists) } },
            onDelete = { scope.launch { deleteWhisperList(onDeleteWhisperList, it, whisperLists) } },
            groupPresets = remember { WhisperListRepository(context).defaultGroupEntries() },
            onAddEntry = { list, entry -> scope.launch { addWhisperListEntry(onAddWhisperListEntry, list, entry, onLoadWhisperLists, whisperLists) } },
        )
    }
    // Shown while a label and entry pair is set. The effect reloads the lists on entry and again
    // whenever a different entry is chosen, so the picker lists the current whisper lists. The
    // pick and create helpers are given the pair holder as well as the lists.
    addToWhisperListEntry.value?.let { (label, entry) ->
        LaunchedEffect(entry) { loadWhisperLists(onLoadWhisperLists, whisperLists) }
        AddToWhisperListDialog(
            lists = whisperLists.value,
            targetLabel = label,
            onDismiss = { addToWhisperListEntry.value = null },
            onPickList = { scope.launch { addWhisperListEntryAndClose(onAddWhisperListEntry, it, entry, onLoadWhisperLists, whisperLists, addToWhisperListEntry) } },
            onCreateAndAdd = {
                scope.launch { createWhisperListAndAddEntry(onCreateWhisperList, it, onAddWhisperListEntry, entry, onLoadWhisperLists, whisperLists, addToWhisperListEntry) }
            },
        )
    }
    // Shown while a channel is set. Its title passes through channelDisplayName with
    // hiddenChannelLabel, and the trailing lambda clears the holder to close it.
    filesChannel.value?.let { channel ->
        ChannelFilesDialog(
            channel, state, channelDisplayName(channel.name, hiddenChannelLabel), onListChannelFiles, onDownloadChannelFileResumable,
            onUploadChannelFile, onDeleteChannelFile, onCreateChannelDirectory,
        ) { filesChannel.value = null }
    }
    // A recording that was just stopped offers to be shared.
    val savedRecording = remember { mutableStateOf<File?>(null) }
    // Runs on entry and again each time lastRecordingPath changes, handing the helper the holder
    // to fill.
    LaunchedEffect(state.lastRecordingPath) { mainScreenConnectedContentRecording(state, savedRecording) }
    // Shown while a recording is held; a dismiss clears the holder, and the dismiss button helper
    // also receives it.
    savedRecording.value?.let { recording ->
        AlertDialog(
            onDismissRequest = { savedRecording.value = null },
            confirmButton = { mainScreenConnectedContentShareButton(recording, context, savedRecording) },
            dismissButton = { mainScreenConnectedContentDismissButton(savedRecording) },
            title = RecordingSavedTitle,
            text = { mainScreenConnectedContentRecordingName(recording) },
        )
    }
}

// The action bar's icons, labels and badges. Icons carry no description: the button around them has it.
@Composable private fun BoxScope.ConnectedActionIcon(onOpenChat: () -> Unit) = ConnectedActionBarOpenChatButton(onOpenChat)(this)

/**
 * Each wrapper calls a factory that returns a composable lambda and invokes it at once; the
 * BoxScope ones pass their receiver through as this.
 */
@Composable private fun WhisperChipLabel(state: TeamSpeakServiceState) = ConnectedActionBarWhisperLabel(state)()

@Composable private fun BoxScope.ConnectedBadge(state: TeamSpeakServiceState) = ConnectedActionBarUnreadBadge(state)(this)

@Composable private fun MicrophoneIcon(state: TeamSpeakServiceState) = ConnectedActionBarMicIcon(state)()

@Composable private fun DeafenIcon(state: TeamSpeakServiceState) = ConnectedActionBarDeafenedIcon(state)()

/**
 * The badge is built from the stream count alone.
 */
@Composable private fun BoxScope.LiveStreamBadge(liveStreamCount: Int) = ConnectedActionBarLiveStreamBadge(liveStreamCount)(this)

/**
 * Uses the same circular button as the others, highlighted while a stream is being watched.
 */
@Composable private fun LiveStreamIcon(active: Boolean, onClick: () -> Unit) =
    ActionCircleButton(active = active, onClick = onClick, contentDescription = stringResource(R.string.remote_video_picker_title)) {
        Icon(Icons.Default.LiveTv, null, modifier = Modifier.size(24.dp))
    }

/**
 * Plain Material3 Button with a text label; it is internal so that other UI files in the module
 * can use it too.
 */
@Composable
internal fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled) { Text(text) }
}
