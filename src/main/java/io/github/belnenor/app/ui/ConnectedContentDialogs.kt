/*
 * Builds the connected screen's dialogs: channel and client menus, the move target list, group
 * assignment, the ban list, the permission editor and the music bot controls. Each is an
 * AlertDialog whose rows and buttons only call lambdas the caller passes in. Server work runs as
 * suspend callbacks launched in a remembered coroutine scope and handed to helpers such as
 * reloadAfterLaunch, addBan, applyPermissionGrant and musicBotPolling. FieldsDialog is the shared
 * text prompt behind the add-ban form and the new-group form. Selections made inside a dialog live
 * in remember and are lost when it leaves composition, while the permission editor and music bot
 * read and clear MutableState owned by the caller.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.protocol.ChannelDetailInfo
import io.github.belnenor.protocol.ClientDetailInfo
import io.github.belnenor.protocol.MusicBotAction
import io.github.belnenor.protocol.MusicBotRequest
import io.github.belnenor.protocol.MusicBotStatus
import io.github.belnenor.protocol.MusicPlayerState
import io.github.belnenor.protocol.SessionSnapshot
import io.github.belnenor.protocol.Ts3Ban
import io.github.belnenor.protocol.Ts3Channel
import io.github.belnenor.protocol.Ts3GroupKind
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.Ts3PermissionCatalog
import io.github.belnenor.protocol.Ts3PermissionGrant
import java.text.DateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** A dialog of single-line text fields; [onConfirm] gets their values in order. */
@Composable
internal fun FieldsDialog(
    title: @Composable () -> Unit,
    labels: List<@Composable () -> Unit>,
    confirm: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    initial: List<String> = labels.map { "" },
    message: String? = null,
    onConfirm: (List<String>) -> Unit,
) {
    // Keyed on initial, so a new initial list resets what was typed. The state list makes each
    // index observable, so editing one field recomposes only what reads it. values is indexed by
    // label position, so initial needs at least as many entries as labels; the default gives one
    // empty string per label.
    val values = remember(initial) { initial.toMutableStateList() }
    // Confirming does not close the dialog. The caller must remove it from composition, as the
    // group form does by clearing newGroupKind. onConfirm receives a copy made by toList, so later
    // typing does not change what was passed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column {
                // An optional line above the fields, such as the failure notice the add-ban form
                // shows after a rejected add.
                message?.let { Text(it) }
                // Field i shows and edits values[i], so the list passed to onConfirm is in label
                // order.
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(values[i], { values[i] = it }, label = label, singleLine = true)
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(values.toList()) }, content = confirm) },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * A menu entry: full-width primary-coloured text that the dialogs use as their clickable action
 * rows.
 */
@Composable
private fun ActionText(text: String, onClick: () -> Unit) {
    // clickable comes before heightIn, so the tap target covers the full minimum 40 dp row and not
    // just the text.
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 40.dp), color = MaterialTheme.colorScheme.primary)
}

/** What the channel editor works on: a new channel under [parentId], or [channel]. */
internal data class ChannelEditorTarget(val parentId: Int, val channel: Ts3Channel? = null, val topic: String = "")

/** Long press on a channel: its topic and description, the channel actions, and Join. */
@Composable
internal fun ChannelContextDialog(
    channel: Ts3Channel,
    detail: ChannelDetailInfo?,
    hiddenChannelLabel: String,
    canManageChannels: Boolean,
    joinButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    onDismiss: () -> Unit,
    onEdit: (ChannelEditorTarget) -> Unit,
    onDelete: () -> Unit,
    onSetSubscribed: (Boolean) -> Unit,
    onWhisper: () -> Unit,
    onFiles: () -> Unit,
) {
    /**
     * Join and dismiss are slots the caller fills, so this dialog never joins or closes by itself;
     * every action row only reports the choice.
     */
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ContextMenuTitle(channelDisplayName(channel.name, hiddenChannelLabel)) },
        text = {
            Column {
                // detail may be null, and a blank topic is skipped too, so nothing is shown rather
                // than an empty line.
                detail?.topic?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                detail?.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Create, edit and delete appear only with canManageChannels; subscribe, whisper
                // and files always appear.
                if (canManageChannels) {
                    // A target with no channel means "new": its parentId is this channel's id, so
                    // the new channel is created beneath it.
                    ActionText(stringResource(R.string.channel_create_sub)) { onEdit(ChannelEditorTarget(channel.id)) }
                    // Editing keeps the channel's own parent and passes the topic from detail,
                    // which is empty if detail has not loaded.
                    ActionText(stringResource(R.string.channel_edit)) { onEdit(ChannelEditorTarget(channel.parentId, channel, detail?.topic.orEmpty())) }
                    ActionText(stringResource(R.string.channel_delete), onDelete)
                }
                // Both the label and the argument come from isSubscribed: a subscribed channel
                // shows "unsubscribe" and passes false.
                ActionText(stringResource(if (channel.isSubscribed) R.string.channel_unsubscribe else R.string.channel_subscribe)) { onSetSubscribed(!channel.isSubscribed) }
                ActionText(stringResource(R.string.whisper_to_channel), onWhisper)
                ActionText(stringResource(R.string.channel_files), onFiles)
            }
        },
        confirmButton = joinButton,
        dismissButton = dismissButton,
    )
}

/** The client dialog's actions; the ones that need more input open their own prompt. */
internal enum class ClientPrompt { POKE, KICK_CHANNEL, KICK_SERVER, BAN, COMPLAIN, MOVE, GROUPS }

/** Tap or long press on a client: its details and what may be done to it. */
@Composable
internal fun ClientDialog(
    participant: Ts3Participant,
    detail: ClientDetailInfo?,
    isOwn: Boolean,
    canKick: Boolean,
    canBan: Boolean,
    canManageGroups: Boolean,
    canManageChannels: Boolean,
    onDismiss: () -> Unit,
    onPrompt: (ClientPrompt) -> Unit,
    onPrivateChat: () -> Unit,
    onWhisper: () -> Unit,
    onAddToWhisperList: () -> Unit,
    onAddFavorite: () -> Unit,
    onGrantTalkPower: () -> Unit,
    onSetChannelCommander: (Boolean) -> Unit,
) {
    // The own client gets only the channel commander box, while other clients get the action list.
    // Prompts that need more input are reported through onPrompt with a ClientPrompt value instead
    // of being handled here.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(participant.displayName) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A blank platform label hides the platform line entirely.
                val platform = participantPlatformLabel(participant, isOwn)
                if (platform.isNotBlank()) Text("${stringResource(R.string.client_info_platform)}: $platform", style = MaterialTheme.typography.bodySmall)
                detail?.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The checkbox shows participant.isChannelCommander and passes the new checked
                // value on. It only changes once the participant passed in changes.
                if (isOwn) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(participant.isChannelCommander, onSetChannelCommander)
                        Text(stringResource(R.string.client_channel_commander))
                    }
                } else {
                    ActionText(stringResource(R.string.client_action_pm), onPrivateChat)
                    ActionText(stringResource(R.string.client_poke)) { onPrompt(ClientPrompt.POKE) }
                    ActionText(stringResource(R.string.client_whisper), onWhisper)
                    ActionText(stringResource(R.string.whisper_lists_add), onAddToWhisperList)
                    // Favourites need the client's unique identifier, so the entry is hidden when
                    // it is blank.
                    if (participant.uniqueIdentifier.isNotBlank()) ActionText(stringResource(R.string.client_add_favorite), onAddFavorite)
                    if (canManageChannels) ActionText(stringResource(R.string.client_grant_talk_power), onGrantTalkPower)
                    // canKick also gates Move, along with both kicks.
                    if (canKick) {
                        ActionText(stringResource(R.string.client_move)) { onPrompt(ClientPrompt.MOVE) }
                        ActionText(stringResource(R.string.client_kick_channel)) { onPrompt(ClientPrompt.KICK_CHANNEL) }
                        ActionText(stringResource(R.string.client_kick_server)) { onPrompt(ClientPrompt.KICK_SERVER) }
                    }
                    if (canBan) ActionText(stringResource(R.string.client_ban)) { onPrompt(ClientPrompt.BAN) }
                    ActionText(stringResource(R.string.client_complain_title)) { onPrompt(ClientPrompt.COMPLAIN) }
                }
                // Outside the isOwn branch, so with canManageGroups one's own groups can be edited
                // too.
                if (canManageGroups) ActionText(stringResource(R.string.client_groups)) { onPrompt(ClientPrompt.GROUPS) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}

/** The channels to move a client to; its own channel is marked and can't be picked. */
@Composable
internal fun MoveClientDialog(channels: List<Ts3Channel>, currentChannelId: Int, onMove: (Int) -> Unit, onDismiss: () -> Unit) {
    // The list is capped at 360 dp and scrolls lazily. Each row is built by index through
    // MoveClientDialogItemContent with the full channel list, the current channel id and onMove.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.client_move)) },
        text = { LazyColumn(Modifier.heightIn(max = 360.dp)) { items(channels.size) { MoveClientDialogItemContent(channels, currentChannelId, onMove)(this, it) } } },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The client's server groups (any number) and its channel group (one). */
@Composable
internal fun ClientGroupsDialog(
    participant: Ts3Participant,
    snapshot: SessionSnapshot,
    onSave: (Set<Int>, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without a key, so the checkboxes start from the participant's groups at first
    // composition and ignore later updates while the dialog is open.
    var serverGroups by remember { mutableStateOf(participant.serverGroupIds.toSet()) }
    // Holds exactly one channel group id, which the radio buttons below replace.
    var channelGroup by remember { mutableStateOf(participant.channelGroupId) }
    // Nothing is sent until Save, which passes the edited server group set and channel group id to
    // onSave; Cancel drops the edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.client_groups)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.client_server_groups), style = MaterialTheme.typography.titleSmall)
                snapshot.serverGroups.forEach { group ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Adds or removes this group's id; being a set, a repeated tick cannot add
                        // a duplicate.
                        Checkbox(group.id in serverGroups, { serverGroups = if (it) serverGroups + group.id else serverGroups - group.id })
                        Text(group.name)
                    }
                }
                Text(stringResource(R.string.client_channel_group), style = MaterialTheme.typography.titleSmall)
                snapshot.channelGroups.forEach { group ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Choosing a radio replaces the single channel group id, so exactly one
                        // stays selected.
                        RadioButton(group.id == channelGroup, { channelGroup = group.id })
                        Text(group.name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(serverGroups, channelGroup) }) { SaveTextButton.run { invoke() } } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The server's bans, each with a delete button, and a form to ban an identity. */
@Composable
internal fun BanListDialog(
    onLoad: suspend () -> List<Ts3Ban>,
    onDelete: suspend (Int) -> Boolean,
    onAdd: suspend (String?, String?, String?, String?, Int) -> Boolean,
    onDismiss: () -> Unit,
) {
    // Shared by the initial load, the per-row delete and the add form, and cancelled when the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    val bans = remember { mutableStateOf(emptyList<Ts3Ban>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The id of the ban whose delete is in flight, shared with every row through
    // BanListItemContent.
    val busyId = remember { mutableStateOf<Int?>(null) }
    val showAdd = remember { mutableStateOf(false) }
    // Cleared each time the add form opens, then shown as the form's message after a failed add.
    val invalidAddFailed = remember { mutableStateOf(false) }
    // Created once, with short date and time styles in the default locale.
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    // Keyed on Unit, so the list loads once when the dialog appears; later reloads come from
    // delete and add.
    LaunchedEffect(Unit) { reloadAfterLaunch(loading, error, onLoad, bans) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_ban_list)) },
        text = {
            Column {
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
                // The empty notice is hidden while loading, so a list that is still loading is not
                // reported as empty.
                if (!loading.value && bans.value.isEmpty()) Text(stringResource(R.string.ban_list_empty))
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Rows are built by index, and each gets the list plus all the load state so
                    // that a delete can reload the whole list.
                    items(bans.value.size) { BanListItemContent(bans.value, dateFormat, busyId, scope, onDelete, bans, loading, error, onLoad)(this, it) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { invalidAddFailed.value = false; showAdd.value = true }) { Text(stringResource(R.string.ban_add)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
    if (showAdd.value) {
        // Five fields in this order: UID, IP, nickname, reason, duration. The confirm lambda
        // destructures the list in the same order. A duration that is not a whole number becomes
        // 0, so an empty field gives 0.
        FieldsDialog(
            title = { Text(stringResource(R.string.ban_add)) },
            labels = listOf(
                { Text(stringResource(R.string.ban_uid)) }, { Text(stringResource(R.string.ban_ip)) }, { Text(stringResource(R.string.nickname_label)) },
                { ClientComplainLabel() }, { Text(stringResource(R.string.client_ban_duration)) },
            ),
            confirm = { Text(stringResource(R.string.ban_add)) },
            onDismiss = { showAdd.value = false },
            message = if (invalidAddFailed.value) stringResource(R.string.ban_add_failed) else null,
        ) { (uid, ip, name, reason, duration) ->
            scope.launch { addBan(onAdd, uid, ip, name, reason, duration.toIntOrNull() ?: 0, invalidAddFailed, showAdd, loading, error, onLoad, bans) }
        }
    }
}

/**
 * Without a target: the server and channel groups to edit, and new groups. With one: every permission of the
 * catalog with the group's value; a switch sets or clears it, a number is set when typed and confirmed.
 */
@Composable
internal fun PermissionEditorDialog(
    snapshot: SessionSnapshot,
    permissionEditorTarget: MutableState<Ts3GroupPermTarget?>,
    showPermissionEditor: MutableState<Boolean>,
    canEditPermissions: Boolean,
    onCreateServerGroup: suspend (String) -> Int?,
    onCreateChannelGroup: suspend (String) -> Int?,
    onList: suspend (Ts3GroupPermTarget) -> List<Ts3PermissionGrant>,
    onSet: suspend (Ts3GroupPermTarget, Ts3PermissionGrant) -> Boolean,
    onRemove: suspend (Ts3GroupPermTarget, String) -> Boolean,
) {
    // Used to launch grant changes and group creation, so they stop if the editor leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Read from caller-owned state: null shows the group chooser, a value shows that group's
    // permissions. Changing it switches views inside the same dialog.
    val target = permissionEditorTarget.value
    // Keyed on target, so switching groups shows an empty list at once instead of the previous
    // group's grants until the new load finishes.
    val grants = remember(target) { mutableStateOf(emptyList<Ts3PermissionGrant>()) }
    // A non-null kind opens the name form for a new server or channel group.
    var newGroupKind by remember { mutableStateOf<Ts3GroupKind?>(null) }
    // Reloads whenever target changes. The keyed effect cancels a load still running for the
    // previous target.
    LaunchedEffect(target) { if (target != null) grants.value = onList(target) }
    // Clears the target as well as the flag, so reopening the editor starts at the group chooser.
    val close = { showPermissionEditor.value = false; permissionEditorTarget.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = {
            Text(
                target?.let { t ->
                    if (t.kind == Ts3GroupKind.SERVER) snapshot.serverGroupsById[t.groupId]?.name else snapshot.channelGroupsById[t.groupId]?.name
                } ?: stringResource(R.string.permissions_title),
            )
        },
        text = {
            if (target == null) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(stringResource(R.string.client_server_groups), style = MaterialTheme.typography.titleSmall)
                    // Picking a group sets the target, which turns this dialog into that group's
                    // permission list.
                    snapshot.serverGroups.forEach { g -> ActionText(g.name) { permissionEditorTarget.value = Ts3GroupPermTarget(Ts3GroupKind.SERVER, g.id) } }
                    ActionText("+ " + stringResource(R.string.group_create_server)) { newGroupKind = Ts3GroupKind.SERVER }
                    HorizontalDivider()
                    Text(stringResource(R.string.client_channel_group), style = MaterialTheme.typography.titleSmall)
                    snapshot.channelGroups.forEach { g -> ActionText(g.name) { permissionEditorTarget.value = Ts3GroupPermTarget(Ts3GroupKind.CHANNEL, g.id) } }
                    ActionText("+ " + stringResource(R.string.group_create_channel)) { newGroupKind = Ts3GroupKind.CHANNEL }
                }
            } else {
                // The language code picks the label text for each catalog entry.
                val language = Locale.getDefault().language
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Lists every catalog entry, not just the loaded grants. An entry with no
                    // matching grant shows as unset: an unticked box or an empty field.
                    items(Ts3PermissionCatalog.all) { def ->
                        val grant = grants.value.firstOrNull { def.matches(it.name) }
                        // null is passed when the value is being cleared. The trailing Unit makes
                        // the lambda return Unit instead of the launched Job.
                        val apply = { g: Ts3PermissionGrant? -> scope.launch { applyPermissionGrant(g, onSet, onRemove, target, def, onList, grants) }; Unit }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(def.label(language), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            if (def.integer) {
                                // Keyed on grant, so the text resets to the loaded value after
                                // each reload, dropping anything typed but not confirmed.
                                var text by remember(grant) { mutableStateOf(grant?.value?.toString().orEmpty()) }
                                // Only the keyboard's Done applies a value. Text that is not a
                                // whole number, including an empty field, applies null, the same
                                // as clearing.
                                OutlinedTextField(
                                    text, { text = it }, Modifier.width(96.dp), singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                                    keyboardActions = KeyboardActions(onDone = { apply(text.toIntOrNull()?.let { Ts3PermissionGrant(def.name, it) }) }),
                                )
                            } else {
                                // Ticked only when the grant is granted. Ticking sets the value to
                                // 1; unticking passes null.
                                Checkbox(grant?.granted == true, { apply(if (it) Ts3PermissionGrant(def.name, 1) else null) })
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.close)) } },
        dismissButton = if (target != null) ({ TextButton(onClick = { permissionEditorTarget.value = null }) { Text(stringResource(R.string.back)) } }) else null,
    )
    // The name form is drawn over the editor and does not change the target.
    newGroupKind?.let { kind ->
        FieldsDialog(
            title = { Text(stringResource(if (kind == Ts3GroupKind.SERVER) R.string.group_create_server else R.string.group_create_channel)) },
            labels = listOf { Text(stringResource(R.string.group_name)) },
            confirm = { SaveTextButton.run { invoke() } },
            onDismiss = { newGroupKind = null },
        ) { (name) ->
            newGroupKind = null
            // The form is cleared before launching, so it closes at once while creation runs. Each
            // create helper also receives canEditPermissions and both editor states.
            scope.launch {
                if (kind == Ts3GroupKind.SERVER) {
                    createServerGroup(onCreateServerGroup, name, canEditPermissions, permissionEditorTarget, showPermissionEditor)
                } else {
                    createChannelGroup(onCreateChannelGroup, name, canEditPermissions, permissionEditorTarget, showPermissionEditor)
                }
            }
        }
    }
}

/** A music bot's status, polled while open, with play/pause. */
@Composable
internal fun MusicBotDialog(
    participant: Ts3Participant,
    onControlMusicBot: suspend (MusicBotRequest) -> MusicBotStatus?,
    musicBotTarget: MutableState<Ts3Participant?>,
    musicBotStatus: MutableState<MusicBotStatus?>,
    musicBotLoading: MutableState<Boolean>,
) {
    // Used by the play/pause button and cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on the participant id, so opening another bot restarts polling and closing the dialog
    // stops it.
    LaunchedEffect(participant.id) { musicBotPolling(onControlMusicBot, participant, musicBotLoading, musicBotStatus, musicBotTarget) }
    val status = musicBotStatus.value
    // With no status yet, playing is false, so the button reads Play and stays disabled until a
    // status arrives.
    val playing = status?.playerState == MusicPlayerState.PLAYING
    // Both dismissal and Close only clear musicBotTarget. The title uses the bot's reported name,
    // or the participant's display name when that name is missing or blank.
    AlertDialog(
        onDismissRequest = { musicBotTarget.value = null },
        title = { Text(status?.name?.takeIf { it.isNotBlank() } ?: participant.displayName) },
        text = {
            Column {
                // Status lines appear only once a status exists. A reported error is shown in the
                // error colour below the song and volume.
                if (musicBotLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                status?.currentSong?.let { Text(it.title, style = MaterialTheme.typography.titleSmall) }
                status?.let { Text(stringResource(R.string.client_action_volume, it.volume), style = MaterialTheme.typography.bodySmall) }
                status?.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = status != null,
                onClick = {
                    val request = musicBotLoadRequest(musicBotStatus, participant).copy(action = if (playing) MusicBotAction.PAUSE else MusicBotAction.PLAY)
                    scope.launch { controlMusicBot(onControlMusicBot, request, musicBotLoading, musicBotStatus) }
                },
            ) { MusicBotPlayPauseText(playing)(this) }
        },
        dismissButton = { TextButton(onClick = { musicBotTarget.value = null }) { Text(stringResource(R.string.close)) } },
    )
}
