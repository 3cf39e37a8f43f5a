/*
 * Renders one entry of the channel list and, when that entry is expanded, a row for each
 * participant in it. ChannelListItem chooses between two layouts: a spacer row when the channel
 * name parses as a spacer, or a normal channel row with an expand arrow, icon, name, client count
 * and a trailing join control. Every join gesture goes through requestJoinChannel, which either
 * calls onJoinChannel at once or fills the caller-owned password state so the caller can ask for a
 * password. Expansion, the context-menu target and the password prompt all live in MutableState
 * objects owned by the caller and shared across every list item. Participant rows get their flags
 * from the service state, and the local mute, deafen and transmit flags reach only the row whose
 * id equals ownClientId.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.ui.theme.UiDesignTokens
import io.github.belnenor.protocol.ChannelRow
import io.github.belnenor.protocol.ChannelSpacer
import io.github.belnenor.protocol.HiddenChannels
import io.github.belnenor.protocol.Ts3Channel
import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.Ts3ServerGroup
import io.github.belnenor.app.video.RemoteVideoStream
import io.github.belnenor.protocol.privilegeIconIds

/**
 * Builds one channel item from the flattened ChannelRow. Tap and long press write into the shared
 * states passed in, and the parent list reads those states to show the password prompt or the
 * context menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelListItem(
    row: ChannelRow,
    currentChannelId: Int?,
    state: TeamSpeakServiceState,
    participantsByChannel: Map<Int, List<Ts3Participant>>,
    appSettings: AppSettings,
    ts3Compact: Boolean,
    expandedChannelIds: MutableState<IntArray>,
    uiTokens: UiDesignTokens,
    contextMenuChannel: MutableState<Ts3Channel?>,
    onJoinChannel: (Int, String) -> Unit,
    channelPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    passwordChannel: MutableState<Ts3Channel?>,
    hiddenChannelLabel: String,
    onWatchRemoteVideo: (Int) -> Unit,
    onOpenMusicBot: (Ts3Participant) -> Unit,
    onOpenPrivateChat: (Int, String) -> Unit,
    onClientContext: (Ts3Participant) -> Unit,
) {
    // The channel counts as current only when currentChannelId is non-null and equal to its id. A
    // null id, meaning no current channel, never matches.
    val isCurrent = currentChannelId == row.channel.id
    val isSwitching = state.switchingChannelId == row.channel.id
    // A channel with no entry in the map gets an empty list, so expanding it shows no participant
    // rows.
    val participants = participantsByChannel[row.channel.id].orEmpty()
    // Membership is a linear scan of the shared IntArray, which the arrow's click handler
    // rebuilds.
    val expanded = row.channel.id in expandedChannelIds.value
    // Vertical padding comes from the row-height setting. For example, a setting of 40 in normal
    // mode gives (40 - 22) = 18, which is at least 6, then 18 / 2 = 9dp above and below. A setting
    // of 20 gives -2, raised to 6, so 3dp. The division is integer, so a setting of 39 gives 17 /
    // 2 = 8dp.
    val rowHeight = (appSettings.channelRowHeightDp - if (ts3Compact) 24 else 22)
        .coerceAtLeast(if (ts3Compact) 4 else 6)
        .div(2)
        .dp
    // Parsing reruns only when the name changes. A null result means the channel is drawn as a
    // normal row.
    val spacer = remember(row.channel.name) { ChannelSpacer.parse(row.channel.name) }
    // Indent grows with tree depth and is capped. At depth 2 in normal mode it is 12 + 2 * 18 =
    // 48dp, and at depth 4 it is 12 + 72 = 84, cut to 72dp.
    val indent = ((if (ts3Compact) 10 else 12) + row.depth * (if (ts3Compact) 16 else 18)).coerceAtMost(72).dp
    val rowShape = if (ts3Compact) MaterialTheme.shapes.extraSmall else MaterialTheme.shapes.large
    val rowPadH = if (ts3Compact) 6.dp else 10.dp
    val rowPadV = if (ts3Compact) 1.dp else 2.dp
    val iconGap = 2.dp
    val channelIconGap = 8.dp
    val channelIconSize = 18.dp

    Column(Modifier.fillMaxWidth()) {
        val rowModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = rowPadH, vertical = rowPadV)
            .clip(rowShape)
            .background(
                if (isCurrent) {
                    // The current channel's tint adds to the theme's ownItemAlpha: +0.08 for a
                    // spacer and +0.14 for a normal row.
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = uiTokens.ownItemAlpha + if (spacer != null) 0.08f else 0.14f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = uiTokens.listItemAlpha)
                },
            )
            .then(
                if (uiTokens.borderAlpha > 0f) {
                    Modifier.border(
                        width = if (isCurrent) 1.1.dp else 0.8.dp,
                        color = MaterialTheme.colorScheme.primary.copy(
                            alpha = if (isCurrent) (uiTokens.borderAlpha + 0.1f).coerceAtMost(0.45f) else uiTokens.borderAlpha,
                        ),
                        shape = rowShape,
                    )
                } else {
                    Modifier
                },
            )

        // A spacer row keeps the same tap-to-join and long-press handling but shows the spacer
        // graphic instead of the arrow, icon, name and count. The expand state is not toggled from
        // here.
        if (spacer != null) {
            val spacerModifier = rowModifier
                .combinedClickable(
                    onClick = { requestJoinChannel(currentChannelId, onJoinChannel, channelPassword, passwordVisible, passwordChannel, row.channel) },
                    onLongClick = { contextMenuChannel.value = row.channel },
                    onClickLabel = stringResource(R.string.join_channel),
                )
                .padding(start = indent, end = 16.dp, top = if (ts3Compact) 4.dp else 6.dp, bottom = if (ts3Compact) 4.dp else 6.dp)
            Row(
                modifier = spacerModifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The spacer's drawn height is the row-height setting clamped to 20..36dp. A
                // setting of 48 draws at 36dp.
                ChannelSpacerContent(
                    spacer = spacer,
                    modifier = Modifier.weight(1f),
                    height = appSettings.channelRowHeightDp.coerceIn(20, 36).dp,
                )
                // A check mark shows the current channel and a spinner shows a switch in progress.
                // Otherwise nothing trails the spacer.
                if (isCurrent) {
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = stringResource(R.string.current_channel),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                } else if (isSwitching) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(16.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
        } else Row(
            modifier = rowModifier
                .combinedClickable(
                    onClick = { requestJoinChannel(currentChannelId, onJoinChannel, channelPassword, passwordVisible, passwordChannel, row.channel) },
                    onLongClick = { contextMenuChannel.value = row.channel },
                    onClickLabel = stringResource(R.string.join_channel),
                )
                .padding(start = indent, end = 8.dp, top = rowHeight, bottom = rowHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A thin vertical accent bar marks the current channel before the arrow.
            if (isCurrent) {
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .width(3.dp)
                        .height(22.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape),
                )
            }
            // The arrow is its own click target, so tapping it toggles expansion without
            // triggering the row's join handler.
            Icon(
                imageVector = if (expanded) Icons.Outlined.KeyboardArrowDown else Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = if (expanded) stringResource(R.string.expanded) else stringResource(R.string.collapsed),
                modifier = Modifier
                    .size(28.dp)
                    .clickable {
                        // Toggling assigns a fresh array rather than editing the old one.
                        // Collapsing removes every occurrence of the id, and expanding appends it.
                        expandedChannelIds.value = if (expanded) {
                            expandedChannelIds.value.filter { it != row.channel.id }.toIntArray()
                        } else {
                            expandedChannelIds.value + row.channel.id
                        }
                    }
                    .padding(5.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(iconGap))
            // A password channel passes the lock as the icon's vector. The tint prefers primary
            // for the current or default channel, then tertiary for a password channel, then the
            // neutral color.
            Ts3RemoteIcon(
                iconId = row.channel.iconId,
                remoteIcons = state.remoteIcons,
                vector = if (row.channel.hasPassword) Icons.Outlined.Lock else null,
                modifier = Modifier.size(channelIconSize),
                tint = if (isCurrent || row.channel.isDefault) MaterialTheme.colorScheme.primary
                else if (row.channel.hasPassword) MaterialTheme.colorScheme.tertiary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(channelIconGap))
            // Hidden channels show the caller's hiddenChannelLabel instead of their raw name.
            val channelLabel = channelDisplayName(row.channel.name, hiddenChannelLabel)
            Text(
                text = channelLabel,
                modifier = Modifier.weight(1f),
                color = when {
                    isCurrent -> MaterialTheme.colorScheme.onPrimaryContainer
                    // A hidden channel that is not current is drawn in the dimmer variant color.
                    HiddenChannels.isHiddenName(row.channel.name) -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.onSurface
                },
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A second small lock after the name repeats the password marker so it stays visible
            // next to the text.
            if (row.channel.hasPassword) {
                Icon(
                    imageVector = Icons.Outlined.Lock,
                    contentDescription = stringResource(R.string.channel_password),
                    modifier = Modifier.padding(start = 4.dp).size(14.dp),
                    tint = MaterialTheme.colorScheme.tertiary,
                )
            }
            // The count shown is the channel's own clientCount, not the size of the participants
            // list, so the two can differ.
            Text(
                text = row.channel.clientCount.toString(),
                modifier = Modifier.padding(start = channelIconGap, end = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The trailing control has three cases: a join button for any other channel, a spinner
            // while switching, and a check mark for the current one. The button calls the same
            // join path as a row tap.
            if (!isCurrent && !isSwitching) {
                IconButton(
                    onClick = { requestJoinChannel(currentChannelId, onJoinChannel, channelPassword, passwordVisible, passwordChannel, row.channel) },
                    modifier = Modifier.size(34.dp),
                    content = {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                            contentDescription = stringResource(R.string.join_channel),
                            modifier = Modifier.size(18.dp),
                        )
                    },
                )
            } else if (isSwitching) {
                Spacer(Modifier.width(6.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(channelIconSize),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(channelIconGap))
            } else {
                Icon(
                    imageVector = Icons.Outlined.CheckCircle,
                    contentDescription = stringResource(R.string.current_channel),
                    modifier = Modifier
                        .padding(horizontal = channelIconGap)
                        .size(channelIconSize),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Participant rows appear only while expanded. Each row gets privilege icons built from
        // both server and channel groups, and only the streams whose sourceClientId is that
        // participant.
        if (expanded) {
            participants.forEach { participant ->
                ChannelParticipantRow(
                    participant = participant,
                    isOwn = state.snapshot.ownClientId == participant.id,
                    depth = row.depth,
                    serverGroupsById = state.snapshot.serverGroupsById,
                    privilegeIconIds = participant.privilegeIconIds(
                        serverGroupsById = state.snapshot.serverGroupsById,
                        channelGroupsById = state.snapshot.channelGroupsById,
                    ),
                    remoteIcons = state.remoteIcons,
                    remoteAvatars = state.remoteAvatars,
                    remoteBadgeImages = state.remoteBadgeImages,
                    microphoneMuted = state.microphoneMuted && state.snapshot.ownClientId == participant.id,
                    deafened = state.deafened && state.snapshot.ownClientId == participant.id,
                    transmitting = state.isTransmitting && state.snapshot.ownClientId == participant.id,
                    onClick = ChannelRowOpenParticipant(participant, onOpenMusicBot, state, onOpenPrivateChat),
                    onContextMenu = { onClientContext(participant) },
                    remoteVideoStreams = state.remoteVideoStreams.filter { it.sourceClientId == participant.id },
                    watchedStreamId = state.watchingBroadcastId,
                    onWatchStream = onWatchRemoteVideo,
                )
            }
        }
        // Dividers follow only normal rows when the setting is on, so spacers stay unbroken.
        if (appSettings.showHorizontalLines && spacer == null) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        }
    }
}

// Joins the channel directly, or asks for the password first when the channel is protected.
internal fun requestJoinChannel(
    currentChannelId: Int?,
    onJoinChannel: (Int, String) -> Unit,
    channelPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    passwordChannel: MutableState<Ts3Channel?>,
    channel: Ts3Channel,
) {
    // Tapping the channel you are already in does nothing, even when it has a password.
    if (currentChannelId == channel.id) return
    // For a protected channel the password text is cleared and masked first. Setting
    // passwordChannel last hands the prompt its target with a clean field.
    if (channel.hasPassword) {
        channelPassword.value = ""
        passwordVisible.value = false
        passwordChannel.value = channel
    } else {
        // An unprotected channel is joined immediately with an empty password.
        onJoinChannel(channel.id, "")
    }
}

/** The channel name as shown: a hidden channel's name becomes [hiddenLabel]. */
internal fun channelDisplayName(name: String, hiddenLabel: String): String = HiddenChannels.displayName(name, hiddenLabel)

/** One participant under an expanded channel: indented one level deeper than the channel. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelParticipantRow(
    participant: Ts3Participant,
    isOwn: Boolean,
    depth: Int,
    serverGroupsById: Map<Int, Ts3ServerGroup>,
    privilegeIconIds: List<Long>,
    remoteIcons: Map<Long, ByteArray>,
    remoteAvatars: Map<String, ByteArray>,
    remoteBadgeImages: Map<String, ByteArray>,
    microphoneMuted: Boolean,
    deafened: Boolean,
    transmitting: Boolean,
    onClick: () -> Unit,
    onContextMenu: () -> Unit,
    remoteVideoStreams: List<RemoteVideoStream>,
    watchedStreamId: Int,
    onWatchStream: (Int) -> Unit,
) {
    // A participant counts as muted if its own input is muted or the local microphone flag is set.
    // That local flag arrives true only for the own client.
    val muted = participant.isInputMuted || microphoneMuted
    // Start padding puts the row one level deeper than its channel. At depth 0 it is 12 + 18 =
    // 30dp, and at depth 4 it is 12 + 90 = 102, cut to 90dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onContextMenu)
            .padding(start = (12 + (depth + 1) * 18).coerceAtMost(90).dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The talking indicator shows when the client talks or the local user transmits, but is
        // suppressed whenever the client is muted. Deafened likewise combines the remote output
        // mute with the local flag.
        ParticipantLeadingIcon(
            participant, remoteIcons, remoteAvatars, 20.dp,
            isTalkingOverride = (participant.isTalking || transmitting) && !muted,
            microphoneMuted = muted,
            deafened = participant.isOutputMuted || deafened,
        )
        Spacer(Modifier.width(8.dp))
        // With fill = false the name takes only the width it needs, so the privilege icons, badges
        // and video buttons sit right after it, and the name ellipsizes when space runs out.
        Text(
            text = participant.displayName,
            modifier = Modifier.weight(1f, fill = false),
            fontWeight = if (isOwn) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(4.dp))
        ClientPrivilegeIcons(privilegeIconIds, remoteIcons, 12.dp)
        ForumBadgeRow(participant, remoteBadgeImages)
        // A tap on a share button reports that stream's broadcastId to onWatchStream.
        RemoteVideoShareButtons(remoteVideoStreams, watchedStreamId) { onWatchStream(it.broadcastId) }
    }
}
