/*
 * Draws the connected-server header: an icon badge, a text column built from the service snapshot,
 * and two rows of action buttons. The buttons mostly set caller-owned MutableState flags such as
 * showServerInfo or showBanList, so the dialogs they open are rendered elsewhere and react on
 * recomposition. The slot maximum comes from matching the current endpoint against the public
 * server list and the hoster list. Leaving a server goes through requestLeaveCurrentServer, which
 * either raises the confirmation flag or calls leaveCurrentServer to close a matching open session
 * or disconnect. ConnectionQualityStatusRow and AudioRouteMenu are separate composables that the
 * header calls.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.belnenor.app.R
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import io.github.belnenor.app.service.ConnectionQualityState
import io.github.belnenor.audio.opus.AudioRoutingState
import java.util.Locale
import io.github.belnenor.app.protocol.HosterServer
import io.github.belnenor.app.protocol.PublicGtsServer
import io.github.belnenor.app.protocol.PublicGtsServerDirectory
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.ui.theme.tokenSurface
import io.github.belnenor.protocol.GtsServerLicenseKind
import io.github.belnenor.protocol.ServerCapabilities
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3SlotLimits

/**
 * Compact server header: a single Material 3 row with the server icon, name/meta and status,
 * followed by two rows of header action buttons.
 */
internal class ConnectedContentBody(
    private val state: TeamSpeakServiceState,
    private val serverCapabilities: ServerCapabilities,
    private val showServerEditor: MutableState<Boolean>,
    private val showServerInfo: MutableState<Boolean>,
    private val currentHostPort: Pair<String, Int>?,
    private val hosterServers: List<HosterServer>,
    private val weblistServers: MutableState<List<PublicGtsServer>>,
    private val showBanListUi: Boolean,
    private val canEditPermissions: Boolean,
    private val showBanList: MutableState<Boolean>,
    private val permissionEditorTarget: MutableState<Ts3GroupPermTarget?>,
    private val showPermissionEditor: MutableState<Boolean>,
    private val onAudioRouteSelected: (Int) -> Unit,
    private val onAudioInputSelected: (Int) -> Unit,
    private val appSettings: AppSettings,
    private val showFavoriteContacts: MutableState<Boolean>,
    private val showSwitchServer: MutableState<Boolean>,
    private val sessionChips: List<SavedServer>,
    private val onDisconnect: () -> Unit,
    private val openServerSessions: List<SavedServer>,
    private val onLeaveServerSession: (SavedServer) -> Unit,
    private val showDisconnectConfirm: MutableState<Boolean>,
) {
    /**
     * Opt-in is needed for combinedClickable, which gives the name column separate tap and
     * long-press actions.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Content() {
            // Modifier order matters here: the first padding is the outer margin around the
            // surface, tokenSurface paints the rounded card, and the second padding insets the
            // content inside that card.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .tokenSurface(
                            shape = MaterialTheme.shapes.large,
                        ).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Server icon badge.
                Box(
                    modifier =
                        Modifier
                            .size(40.dp)
                            .clip(MaterialTheme.shapes.small)
                            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Falls back to the Dns vector in the onPrimaryContainer tint so it stays
                    // visible against the primaryContainer badge behind it.
                    Ts3RemoteIcon(
                        state.snapshot.serverIconId,
                        state.remoteIcons,
                        vector = Icons.Outlined.Dns,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // The weight lets this column take all space left between the badge and the button
                // column, so long names ellipsize instead of pushing the buttons off screen.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .combinedClickable(
                                onClick = { showServerInfo.value = true },
                                onLongClick = {
                                    if (serverCapabilities.canEditServer) {
                                        // A long press opens the editor only for users with
                                        // canEditServer.
                                        showServerEditor.value = true
                                    } else {
                                        // Without edit rights a long press does the same as a tap,
                                        // so it is not a dead gesture.
                                        showServerInfo.value = true
                                    }
                                },
                            ),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The trim keeps whitespace-only server names from hiding the label fallback
                    // below.
                    val serverNameTrim = state.snapshot.serverName.trim()
                    val label = state.serverLabel.orEmpty()
                    // For example, a serverName of "  " gives an empty trim, so the label becomes
                    // the title.
                    val primary = if (serverNameTrim.isNotBlank()) serverNameTrim else label
                    Text(
                        text = primary,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The label is shown as a second line only when it adds something: with
                    // serverName " Lobby " and label "lobby" the trimmed name equals the label
                    // ignoring case, so the second line is skipped. When the name is blank the
                    // label is already the title, so it is not repeated.
                    if (serverNameTrim.isNotBlank() &&
                        label.isNotBlank() &&
                        !serverNameTrim.equals(label, ignoreCase = true)
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The snapshot's channel list may be smaller than the server-reported total,
                    // so the larger one is shown; 12 listed channels with a reported count of 40
                    // displays 40.
                    val displayChannelCount =
                        maxOf(state.snapshot.channels.size, state.snapshot.serverChannelCount)
                    // Participants use the same rule: the larger of the known participant list and
                    // serverClientsOnline.
                    val displayParticipantCount =
                        maxOf(state.snapshot.participants.size, state.snapshot.serverClientsOnline)
                    // Holds up to two candidate hosts, the entered endpoint host and the voice
                    // host, with nulls dropped.
                    val hosts = listOfNotNull(currentHostPort?.first, state.voiceHost)
                    // Port precedence is the entered port, then the voice port, then 0 when
                    // neither is known.
                    val port = currentHostPort?.second ?: state.voicePort ?: 0
                    // Returns the public-list entry for any of the candidate hosts at this port,
                    // or null when none matches.
                    val weblistMatch =
                        PublicGtsServerDirectory.findByHosts(weblistServers.value, hosts, port)
                    // Hoster entry matching the current endpoint directly or via the public server list.
                    val hosterMatch =
                        hosterServers.firstOrNull { hoster ->
                            hosts.any { host ->
                                PublicGtsServerDirectory.sameEndpoint(host, port, hoster.host, hoster.port)
                            } ||
                                (
                                    weblistMatch != null &&
                                        PublicGtsServerDirectory.sameEndpoint(
                                            hoster.host,
                                            hoster.port,
                                            weblistMatch.host,
                                            weblistMatch.port,
                                        )
                                )
                        }
                    // Passes the hoster limit, the public-list limit and the snapshot's
                    // serverMaxClients to resolveDisplay. Either of the first two may be null when
                    // no entry matched.
                    val maxClients =
                        Ts3SlotLimits.resolveDisplay(
                            hosterMatch?.maxClients,
                            weblistMatch?.maxClients,
                            state.snapshot.serverMaxClients,
                        )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text =
                                if (maxClients > 0) {
                                    // This variant is used when the resolved maximum is positive,
                                    // so the summary shows channels, participants and slot count.
                                    stringResource(
                                        R.string.connected_summary_with_max,
                                        displayChannelCount,
                                        displayParticipantCount,
                                        maxClients,
                                    )
                                } else {
                                    // A maximum of zero or less means no limit is known, so the
                                    // summary omits it.
                                    stringResource(
                                        R.string.connected_summary,
                                        displayChannelCount,
                                        displayParticipantCount,
                                    )
                                },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The badge and its spacer appear only for a license kind other than NONE,
                        // so unlicensed servers leave no gap.
                        if (state.snapshot.serverLicenseKind != GtsServerLicenseKind.NONE) {
                            Spacer(Modifier.width(6.dp))
                            GtsServerLicenseBadge(state.snapshot.serverLicenseKind)
                        }
                    }
                    // Renders nothing until a ping or loss sample exists, so it adds no height
                    // before the first measurement.
                    ConnectionQualityStatusRow(state.connectionQuality)
                    if (state.microphoneMuted || state.deafened) {
                        // Joins the active tags. For example, muted and deafened together give
                        // "<muted> · <deafened>". Only one active tag gives that text alone,
                        // because the separator is appended only when both flags are set.
                        val tags =
                            buildString {
                                if (state.microphoneMuted) append(stringResource(R.string.status_mic_muted))
                                if (state.microphoneMuted && state.deafened) append(" · ")
                                if (state.deafened) append(stringResource(R.string.status_deafened))
                            }
                        Text(
                            text = tags,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each header button below is shown only when its flag or capability
                        // allows it, so the row width varies per user.
                        if (showBanListUi) {
                            IconButton(
                                onClick = { showBanList.value = true },
                                modifier = Modifier.size(32.dp),
                            ) {
                                Icon(Icons.Outlined.Block, contentDescription = null)
                            }
                        }
                        // Resets the target to null before opening, so a target set by an earlier
                        // opening does not carry over into this one.
                        if (canEditPermissions) {
                            IconButton(
                                onClick = {
                                    permissionEditorTarget.value = null
                                    showPermissionEditor.value = true
                                },
                                modifier = Modifier.size(32.dp),
                            ) {
                                Icon(Icons.Outlined.AdminPanelSettings, contentDescription = null)
                            }
                        }
                        // Mirrors the long-press rule above: the edit button exists only with
                        // canEditServer.
                        if (serverCapabilities.canEditServer) {
                            IconButton(
                                onClick = { showServerEditor.value = true },
                                modifier = Modifier.size(32.dp),
                            ) {
                                Icon(Icons.Outlined.Edit, contentDescription = null)
                            }
                        }
                        // Server info has no condition and is present for every user.
                        IconButton(
                            onClick = { showServerInfo.value = true },
                            modifier = Modifier.size(32.dp),
                        ) {
                            Icon(Icons.Outlined.Info, contentDescription = null)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The second row holds favourites, audio routing, the optional server
                        // switch and the leave button.
                        IconButton(
                            onClick = { showFavoriteContacts.value = true },
                            modifier = Modifier.size(32.dp),
                        ) {
                            Icon(Icons.Outlined.Star, contentDescription = null)
                        }
                        // Passes the current routing and both selection callbacks through
                        // unchanged; the menu owns its own expanded state.
                        AudioRouteMenu(state.audioRouting, onAudioRouteSelected, onAudioInputSelected)
                        // The switch button depends on a user setting, not on server permissions.
                        if (appSettings.serverSwitchEnabled) {
                            IconButton(
                                onClick = { showSwitchServer.value = true },
                                modifier = Modifier.size(32.dp),
                            ) {
                                Icon(Icons.Outlined.SwapHoriz, contentDescription = null)
                            }
                        }
                        // Leaving goes through the confirmation check rather than calling
                        // onDisconnect directly.
                        IconButton(
                            onClick = {
                                requestLeaveCurrentServer(
                                    currentHostPort,
                                    sessionChips,
                                    appSettings,
                                    onDisconnect,
                                    openServerSessions,
                                    onLeaveServerSession,
                                    showDisconnectConfirm,
                                )
                            },
                            modifier = Modifier.size(32.dp),
                        ) {
                            Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null)
                        }
                    }
                }
            }
        }
}

/** Ping and packet loss, coloured by [ConnectionQualityLevel]; nothing until a sample exists. */
@Composable
internal fun ConnectionQualityStatusRow(quality: ConnectionQualityState) {
    val ping = quality.pingMs
    val loss = quality.packetLossPercent
    // With neither value available the row is not composed at all.
    if (ping == null && loss == null) return
    // Branches are tested in order and a missing value counts as 0, so either measure alone can
    // lower the level. For example, ping 200 with loss 1.0 fails GOOD on ping, since 200 is not
    // below 150, and meets FAIR, since 200 < 300 and 1.0 < 8, giving FAIR. Ping null with loss 9.0
    // gives POOR.
    val level = when {
        (ping ?: 0) < 150 && (loss ?: 0f) < 2f -> ConnectionQualityLevel.GOOD
        (ping ?: 0) < 300 && (loss ?: 0f) < 8f -> ConnectionQualityLevel.FAIR
        else -> ConnectionQualityLevel.POOR
    }
    // Only the present values are joined with " · ". Loss is formatted with Locale.US to one
    // decimal, so 2.34 becomes "2.3" with a dot in every locale.
    val label = listOfNotNull(
        ping?.let { stringResource(R.string.server_info_ping_value, it) },
        loss?.let { stringResource(R.string.server_info_packet_loss_value, String.format(Locale.US, "%.1f", it)) },
    ).joinToString(" · ")
    // The three levels map to primary, tertiary and error colours of the current theme.
    ConnectionQualityLabel(
        label,
        when (level) {
            ConnectionQualityLevel.GOOD -> MaterialTheme.colorScheme.primary
            ConnectionQualityLevel.FAIR -> MaterialTheme.colorScheme.tertiary
            ConnectionQualityLevel.POOR -> MaterialTheme.colorScheme.error
        },
    )
}

/** The headphones button and its menu of output (and input) devices. */
@Composable
internal fun AudioRouteMenu(routing: AudioRoutingState, onRouteSelected: (Int) -> Unit, onInputSelected: (Int) -> Unit) {
    // Remembered per composition, so the menu's open state survives recomposition but is not
    // shared with other instances.
    val expanded = remember { mutableStateOf(false) }
    Box {
        // AudioRouteMenuHeadphonesIcon returns a composable lambda, which is invoked at once as
        // the button content.
        IconButton(onClick = { expanded.value = true }, modifier = Modifier.size(32.dp)) { AudioRouteMenuHeadphonesIcon(routing)() }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // The returned lambda takes the DropdownMenu's scope as its argument via this. It also
            // receives whether any input routes exist, the expanded state, and both callbacks.
            AudioRouteMenuDropdownContent(routing.inputRoutes.isNotEmpty(), routing, onRouteSelected, expanded, onInputSelected)(this)
        }
    }
}

/** Asks first unless the user turned the confirmation off; then leaves the current server. */
internal fun requestLeaveCurrentServer(
    currentHostPort: Pair<String, Int>?,
    sessionChips: List<SavedServer>,
    appSettings: AppSettings,
    onDisconnect: () -> Unit,
    openServerSessions: List<SavedServer>,
    onLeaveServerSession: (SavedServer) -> Unit,
    showDisconnectConfirm: MutableState<Boolean>,
) {
    // A confirmation is requested unless suppressDisconnectConfirm is set. In that case this call
    // leaves nothing itself and only raises the flag for the dialog.
    if (!appSettings.suppressDisconnectConfirm) {
        showDisconnectConfirm.value = true
    } else {
        // With confirmation suppressed, leaving happens at once through the same logic the
        // confirmed path can use.
        leaveCurrentServer(currentHostPort, openServerSessions, onDisconnect, onLeaveServerSession)
    }
}

/** Leaves the open session of the current server, or disconnects when no open session matches it. */
internal fun leaveCurrentServer(
    currentHostPort: Pair<String, Int>?,
    openServerSessions: List<SavedServer>,
    onDisconnect: () -> Unit,
    onLeaveServerSession: (SavedServer) -> Unit,
) {
    // The first open session whose endpoint matches the current host and port is left. Because
    // onLeaveServerSession returns Unit, which is never null, the elvis branch runs only when no
    // session matches, and then onDisconnect is called. With a null currentHostPort, both nulls
    // are passed to matchesEndpoint.
    openServerSessions.firstOrNull { it.matchesEndpoint(currentHostPort?.first, currentHostPort?.second) }
        ?.let(onLeaveServerSession) ?: onDisconnect()
}
