/*
 * Draws one row of a participant list plus the helper pieces that row is built from. A
 * ParticipantListItemContent instance is built once with the participant list, the service state,
 * the settings and callbacks, and its invoke renders the entry at a given index. Each row finds
 * its audio settings by the participant's audio control key. The same key is compared with two
 * MutableState values shared by every row: menuOpenForKey picks whose overflow menu is open and
 * expandedKey picks whose volume slider is shown, so at most one key has either at a time. Clicks,
 * taps and slider moves never change participant data here; they are passed on to the callbacks,
 * and the next state to arrive redraws the row. The smaller composables below draw the leading
 * icon, group icons and names, and video buttons, and the plain functions build the detail text
 * and the flag emoji.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.HeadsetOff
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import io.github.belnenor.app.AppVersion
import io.github.belnenor.protocol.Ts3ServerGroup
import io.github.belnenor.app.service.ParticipantAudioSettings
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.service.audioControlKey
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.ui.theme.UiDesignTokens
import io.github.belnenor.app.video.RemoteVideoStream
import io.github.belnenor.protocol.isMusicBot
import io.github.belnenor.protocol.privilegeIconIds
import io.github.belnenor.protocol.Ts3Channel
import io.github.belnenor.protocol.Ts3Participant

/**
 * Holds what every row needs so that invoke(scope, index) can act as the per-index item content of
 * a lazy list; the two MutableState fields are owned outside and written both here and by the menu
 * content.
 */
class ParticipantListItemContent(
    private val items: List<Ts3Participant>,
    private val state: TeamSpeakServiceState,
    private val ownClientId: Int?,
    private val channelsById: Map<Int, Ts3Channel>,
    private val hiddenChannelLabel: String,
    private val onOpenPrivateChat: (Int, String) -> Unit,
    private val rowShape: CornerBasedShape,
    private val uiTokens: UiDesignTokens,
    private val appSettings: AppSettings,
    private val ts3Compact: Boolean,
    private val onMutedChange: (String, Boolean) -> Unit,
    private val onOpenMusicBot: (Ts3Participant) -> Unit,
    private val onClientContext: (Ts3Participant) -> Unit,
    private val onWatchRemoteVideo: (RemoteVideoStream) -> Unit,
    private val menuOpenForKey: MutableState<String?>,
    private val onPoke: (Ts3Participant) -> Unit,
    private val expandedKey: MutableState<String?>,
    private val onVolumeChange: (String, Int) -> Unit,
) {
    /**
     * Reads items[index], so index must lie in 0 until items.size or the call throws; every value
     * below is worked out again on each recomposition from the current state.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val participant = items[index]
        // The tap detector outlives recompositions, so it reads the row's participant through this.
        val currentParticipant by rememberUpdatedState(participant)
        // The key joins this row to state.participantAudioSettings, to the open-menu key and to
        // the expanded-slider key, so any row lookup of audio, menu or slider goes through it.
        val audioKey = participant.audioControlKey()
        // A participant with no stored entry gets a default ParticipantAudioSettings, so the row
        // still draws and the mute and volume controls still work.
        val audio = state.participantAudioSettings[audioKey] ?: ParticipantAudioSettings()
        // Clamped to the slider's 0..200 range, so a stored 250 shows and slides as 200 and a
        // stored -5 as 0; the detail text uses the same clamped number.
        val volumePercent = audio.volumePercent.coerceIn(0, 200)
        // With ownClientId null no row counts as the user's own, so every row gets the controls
        // meant for other participants.
        val isSelf = participant.id == ownClientId
        // A channel id missing from channelsById gives null, and the name then falls back to an
        // empty string below.
        val channel = channelsById[participant.channelId]
        // When channelDisplayName gives a blank result, the localized hidden_channel string is
        // shown instead.
        val channelLabel = channelDisplayName(channel?.name ?: "", hiddenChannelLabel).ifBlank {
            stringResource(R.string.hidden_channel)
        }
        // The server's input-muted flag counts for anyone; the local microphone mute counts only
        // on the user's own row.
        val isMicMuted = participant.isInputMuted || (isSelf && state.microphoneMuted)
        val isSelfDeafened = participant.isOutputMuted || (isSelf && state.deafened)
        // Because && binds tighter than ||, this reads (talking or (self and transmitting)) and
        // not muted, so a user who is transmitting with the mic muted is not shown as talking.
        val isSelfTalking = (participant.isTalking || isSelf && state.isTransmitting) && !isMicMuted
        // Built once and shared by the row click and the chat button; on the own row it does
        // nothing.
        val onPrivateChat = {
            if (!isSelf) {
                onOpenPrivateChat(participant.id, participant.displayName)
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(rowShape)
                        .background(
                            color = if (isSelf) {
                                // The own row stands out with a tinted primary container at
                                // ownItemAlpha.
                                MaterialTheme.colorScheme.primaryContainer.copy(
                                    alpha = uiTokens.ownItemAlpha,
                                )
                            } else {
                                // Other rows sit slightly more opaque than the base list alpha:
                                // 0.04 is added to listItemAlpha.
                                MaterialTheme.colorScheme.surfaceVariant.copy(
                                    alpha = uiTokens.listItemAlpha + 0.04f,
                                )
                            },
                        )
                        .then(
                            if (uiTokens.borderAlpha > 0f) {
                                // A border is drawn only when borderAlpha is above zero; the own
                                // row gets a thicker 1 dp line whose alpha is raised by 0.08 but
                                // capped at 0.42, so 0.30 becomes 0.38 and 0.40 becomes 0.42.
                                Modifier.border(
                                    width = if (isSelf) 1.dp else 0.7.dp,
                                    color = MaterialTheme.colorScheme.primary.copy(
                                        alpha = if (isSelf) {
                                            (uiTokens.borderAlpha + 0.08f).coerceAtMost(0.42f)
                                        } else {
                                            uiTokens.borderAlpha
                                        },
                                    ),
                                    shape = rowShape,
                                )
                            } else {
                                // An empty Modifier keeps the chain the same shape when no border
                                // is wanted.
                                Modifier
                            },
                        )
                        .then(
                            if (!isSelf && !appSettings.longClickOnClient) {
                                // Tap mode, used for other participants when longClickOnClient is
                                // off. It is keyed on id and muted state, so the detector restarts
                                // when the mute flips and the double-tap toggle never sends a
                                // stale value; the tap handler reads currentParticipant so other
                                // participant changes need no restart.
                                Modifier.pointerInput(participant.id, audio.muted) {
                                    // A double tap toggles local mute; a single tap opens the
                                    // music bot view for bots and the client context for everyone
                                    // else.
                                    detectTapGestures(
                                        onDoubleTap = { onMutedChange(audioKey, !audio.muted) },
                                        onTap = {
                                            if (currentParticipant.isMusicBot) {
                                                onOpenMusicBot(currentParticipant)
                                            } else {
                                                onClientContext(currentParticipant)
                                            }
                                        },
                                    )
                                }
                            } else {
                                // Click mode, used for the own row or whenever longClickOnClient
                                // is on: a long press always opens the client context, and there
                                // is no double-tap mute here.
                                Modifier.combinedClickable(
                                    onLongClick = { onClientContext(participant) },
                                    onClick = {
                                        if (participant.isMusicBot) {
                                            // A plain click chooses in order: the music bot view
                                            // for bots, the client context for the user's own row,
                                            // otherwise a private chat.
                                            onOpenMusicBot(participant)
                                        } else if (isSelf) {
                                            onClientContext(participant)
                                        } else {
                                            onPrivateChat()
                                        }
                                    },
                                )
                            },
                        )
                        .padding(
                            horizontal = if (ts3Compact) 8.dp else 10.dp,
                            vertical = if (ts3Compact) 5.dp else 6.dp,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    content = {
                        ParticipantLeadingIcon(
                            participant = participant,
                            remoteIcons = state.remoteIcons,
                            remoteAvatars = state.remoteAvatars,
                            iconSize = if (ts3Compact) 24.dp else 28.dp,
                            isTalkingOverride = isSelfTalking,
                            microphoneMuted = isMicMuted,
                            deafened = isSelfDeafened,
                        )
                        Spacer(modifier = Modifier.width(if (ts3Compact) 8.dp else 10.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = {
                                Row(
                                    modifier = Modifier,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    content = {
                                        if (appSettings.showCountryFlags && participant.countryCode.isNotBlank()) {
                                            // Drawn only when flags are enabled and a code exists;
                                            // countryFlagEmoji turns a code that is not two
                                            // letters into empty text.
                                            Text(
                                                text = participant.countryCode.countryFlagEmoji(),
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                        Text(
                                            text = participant.displayName,
                                            modifier = Modifier.weight(1f, fill = false),
                                            fontWeight = if (isSelf) {
                                                // The user's own name is set slightly heavier than
                                                // the names of others.
                                                FontWeight.SemiBold
                                            } else {
                                                FontWeight.Medium
                                            },
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                        ClientPrivilegeIcons(
                                            icons = participant.privilegeIconIds(
                                                state.snapshot.serverGroupsById,
                                                state.snapshot.channelGroupsById,
                                            ),
                                            remoteIcons = state.remoteIcons,
                                            iconSize = 12.dp,
                                        )
                                        if (isSelf) {
                                            // A short localized "me" tag follows the own name and
                                            // privilege icons.
                                            Text(
                                                text = stringResource(R.string.me),
                                                color = MaterialTheme.colorScheme.primary,
                                                fontWeight = FontWeight.SemiBold,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                    },
                                )
                                ParticipantServerGroupBadges(
                                    participant = participant,
                                    serverGroupsById = state.snapshot.serverGroupsById,
                                    remoteIcons = state.remoteIcons,
                                )
                                ForumBadgeRow(
                                    participant,
                                    remoteBadgeImages = state.remoteBadgeImages,
                                    compact = true,
                                )
                                val platformLabel = participantPlatformLabel(
                                    participant = participant,
                                    isSelf = isSelf,
                                )
                                Text(
                                    text = buildString {
                                        // The detail line gets the clamped volume, so a stored 250
                                        // reads "Lobby · 200%" and not 250%; at exactly 100 it is
                                        // just the channel label.
                                        append(
                                            participantAudioDetail(
                                                channelLabel = channelLabel,
                                                audio = audio.copy(volumePercent = volumePercent),
                                            ),
                                        )
                                        // The platform part is added only when non-blank, joined
                                        // by the same " · " separator, for example "Lobby · 80% ·
                                        // Android".
                                        if (platformLabel.isNotBlank()) {
                                            append(" · ")
                                            append(platformLabel)
                                        }
                                    },
                                    modifier = Modifier.padding(top = 1.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        )
                        if (!isSelf) {
                            // Other participants get trailing actions: one button per video stream
                            // they are sending, private chat, local mute toggle and the overflow
                            // menu.
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.spacedBy(0.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                content = {
                                    RemoteVideoShareButtons(
                                        streams = state.remoteVideoStreams
                                            .filter { it.sourceClientId == participant.id },
                                        activeWatchingBroadcastId = state.watchingBroadcastId,
                                        onWatch = onWatchRemoteVideo,
                                    )
                                    ParticipantQuickAction(
                                        icon = Icons.Outlined.ChatBubbleOutline,
                                        contentDescription = stringResource(R.string.client_action_pm),
                                        onClick = onPrivateChat,
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                    ParticipantQuickAction(
                                        icon = if (audio.muted) {
                                            // The icon, description and tint show the current mute
                                            // state, and a press asks for the opposite state
                                            // through onMutedChange.
                                            Icons.AutoMirrored.Outlined.VolumeOff
                                        } else {
                                            Icons.AutoMirrored.Outlined.VolumeUp
                                        },
                                        contentDescription = if (audio.muted) {
                                            stringResource(R.string.client_action_unmute)
                                        } else {
                                            stringResource(R.string.client_action_mute)
                                        },
                                        onClick = remember(onMutedChange, audioKey, audio) {
                                            { onMutedChange(audioKey, !audio.muted) }
                                        },
                                        tint = if (audio.muted) {
                                            // The error color marks a participant who is muted
                                            // locally.
                                            MaterialTheme.colorScheme.error
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                    )
                                    Box {
                                        // The click handler is remembered per key and writes this
                                        // row's key into the shared menuOpenForKey, which opens
                                        // this menu and closes any menu open on another row.
                                        ParticipantQuickAction(
                                            icon = Icons.Outlined.MoreVert,
                                            contentDescription = stringResource(R.string.client_action_info),
                                            onClick = remember(audioKey) {
                                                { menuOpenForKey.value = audioKey }
                                            },
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                        // Shown only while the shared key equals this row's key;
                                        // dismissing sets it to null, so no menu stays open. The
                                        // content is built from the same shared states and
                                        // callbacks.
                                        DropdownMenu(
                                            expanded = menuOpenForKey.value == audioKey,
                                            onDismissRequest = remember {
                                                { menuOpenForKey.value = null }
                                            },
                                            content = ParticipantMenuContent(
                                                key = audioKey,
                                                volumePercent = volumePercent,
                                                expandedKey = expandedKey,
                                                menuOpenForKey = menuOpenForKey,
                                                participant = participant,
                                                onPoke = onPoke,
                                                onClientContext = onClientContext,
                                            ),
                                        )
                                    }
                                },
                            )
                        }
                    }
                )
                if (!isSelf && expandedKey.value == audioKey) {
                    // The volume slider appears under a non-self row only while the shared
                    // expandedKey holds this row's key; the row is indented 48 dp so it lines up
                    // past the leading icon.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 48.dp, top = 4.dp, end = 8.dp)
                            .height(48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        content = {
                            Slider(
                                value = volumePercent.toFloat(),
                                onValueChange = remember(onVolumeChange, audioKey) {
                                    { onVolumeChange(audioKey, it.toInt()) }
                                },
                                modifier = Modifier.weight(1f),
                                valueRange = 0f..200f,
                                steps = 39,
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "$volumePercent%",
                                modifier = Modifier.width(48.dp),
                                maxLines = 1,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    )
                }
            }
        )
    }
}

/** The participant's avatar, or a talk-state icon: deafened and muted win, talking is ringed. */
@Composable
internal fun ParticipantLeadingIcon(
    participant: Ts3Participant,
    remoteIcons: Map<Long, ByteArray>,
    remoteAvatars: Map<String, ByteArray>,
    iconSize: Dp,
    isTalkingOverride: Boolean,
    microphoneMuted: Boolean,
    deafened: Boolean,
) {
    // The avatar is found by the participant's avatar flag in the downloaded avatar bytes; a
    // missing entry gives null.
    val avatar = remoteAvatars[participant.avatarFlag]
    // Decoding is remembered against the byte array, so it runs again only when a different array
    // arrives; a null result falls through to the icon branches.
    val bitmap = remember(avatar) { avatar?.let(::decodeRemoteImage) }
    val talkColor = MaterialTheme.colorScheme.primary
    // One circular, sized modifier serves every branch, and a 2 dp ring in the primary color is
    // added while the participant counts as talking.
    val modifier = Modifier
        .size(iconSize)
        .clip(CircleShape)
        .then(if (isTalkingOverride) Modifier.border(2.dp, talkColor, CircleShape) else Modifier)
    // Branch order sets priority: deafened beats muted, muted beats the avatar, and the avatar
    // beats the remote icon whose fallback is a mic while talking or a person otherwise.
    when {
        deafened -> Icon(Icons.Outlined.HeadsetOff, null, modifier, MaterialTheme.colorScheme.error)
        microphoneMuted -> Icon(Icons.Outlined.MicOff, null, modifier, MaterialTheme.colorScheme.error)
        // Crop fills the circle without distortion, whatever the avatar's aspect ratio.
        bitmap != null -> Image(bitmap, null, modifier, contentScale = ContentScale.Crop)
        else -> Ts3RemoteIcon(
            participant.iconId, remoteIcons,
            if (isTalkingOverride) Icons.Filled.Mic else Icons.Outlined.Person,
            modifier, tint = if (isTalkingOverride) talkColor else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The icons of the participant's groups, in the order given. */
@Composable
internal fun ClientPrivilegeIcons(icons: List<Long>, remoteIcons: Map<Long, ByteArray>, iconSize: Dp) {
    // Each id becomes a 12-ish dp remote icon with 2 dp trailing space and no fallback vector, in
    // the order privilegeIconIds returned.
    icons.forEach { Ts3RemoteIcon(it, remoteIcons, null, Modifier.padding(end = 2.dp).size(iconSize)) }
}

/** Names of the participant's server groups that have no icon of their own. */
@Composable
internal fun ParticipantServerGroupBadges(
    participant: Ts3Participant,
    serverGroupsById: Map<Int, Ts3ServerGroup>,
    remoteIcons: Map<Long, ByteArray>,
) {
    // Group ids not found in serverGroupsById are dropped; a group is named only when its icon id
    // is 0 or its icon bytes have not been fetched, so a group whose icon is in remoteIcons shows
    // there and not as text.
    val names = participant.serverGroupIds.mapNotNull { serverGroupsById[it] }.filter { it.iconId == 0L || it.iconId !in remoteIcons }.map { it.name }
    // With no such group nothing is drawn, so the row gains no empty line.
    if (names.isNotEmpty()) {
        Text(names.joinToString(" · "), color = MaterialTheme.colorScheme.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A compact 32 dp touch target around an 18 dp icon, shared by every trailing action on a row.
 */
@Composable
internal fun ParticipantQuickAction(icon: ImageVector, contentDescription: String, onClick: () -> Unit, tint: Color) {
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(icon, contentDescription, Modifier.size(18.dp), tint)
    }
}

/** One watch button per live stream; the watched one is tinted. */
@Composable
internal fun RemoteVideoShareButtons(
    streams: List<RemoteVideoStream>,
    activeWatchingBroadcastId: Int,
    onWatch: (RemoteVideoStream) -> Unit,
) {
    // The caller passes only the streams of this participant; a screen share gets the share icon,
    // anything else a camera, and the stream whose broadcastId matches the one being watched is
    // tinted primary.
    streams.forEach { stream ->
        ParticipantQuickAction(
            icon = if (stream.isScreen) Icons.AutoMirrored.Outlined.ScreenShare else Icons.Outlined.Videocam,
            contentDescription = stringResource(R.string.watch_video),
            onClick = { onWatch(stream) },
            tint = if (stream.broadcastId == activeWatchingBroadcastId) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Hands the version and platform to AppVersion.visibleVersion along with isSelf; the detail line
 * leaves out a blank result.
 */
internal fun participantPlatformLabel(participant: Ts3Participant, isSelf: Boolean): String =
    AppVersion.visibleVersion(isSelf, participant.version, participant.platform)

/** The channel, then the local volume when it is not 100 %. */
internal fun participantAudioDetail(channelLabel: String, audio: ParticipantAudioSettings): String =
    if (audio.volumePercent == 100) channelLabel else "$channelLabel · ${audio.volumePercent}%"

/** A two-letter country code as its flag (regional indicator pair); anything else gives "". */
internal fun String.countryFlagEmoji(): String {
    // Spaces are trimmed and letters uppercased first, so " de " is handled as "DE".
    val code = trim().uppercase()
    // Anything but exactly two ASCII letters, such as "D1" or "DEU", gives an empty string.
    if (code.length != 2 || !code.all { it in 'A'..'Z' }) return ""
    // Each letter is shifted from regional indicator A at 0x1F1E6: 'D' becomes 0x1F1E9 and 'E'
    // becomes 0x1F1EA, each written as a surrogate pair by toChars, and the two together show as
    // one flag.
    return code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}
