/*
 * Builds the forum badge settings UI: a dialog for choosing which owned badges to equip, and a
 * compact row that previews equipped badges. The dialog splits the ForumBadgesState into permanent
 * badges, which are only displayed, and equippable ones, which the user toggles up to equipMax.
 * The selection lives in local Compose state and leaves the dialog only through onConfirm as a
 * list of ids. Badge pictures come from ForumBadgeImage, using the remoteBadgeImages map that the
 * caller supplies.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.ui.ForumBadgeImage
import io.github.belnenor.protocol.ForumBadge
import io.github.belnenor.protocol.ForumBadgeCodec
import io.github.belnenor.protocol.ForumBadgesState

@Composable
fun ForumBadgeConfigureDialog(
    state: ForumBadgesState,
    remoteBadgeImages: Map<String, ByteArray>,
    loading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (List<Int>) -> Unit,
) {
    // A set makes the membership checks in both filters below constant time.
    val permanentIds = state.permanentBadges.map { it.id }.toSet()
    // Permanent badges are always shown and cannot be toggled by the user.
    val equippable =
        state.owned.filter {
            it.id !in permanentIds && !ForumBadgeCodec.isPermanentTeamBadge(it)
        }
    // The starting selection is the set of currently equipped badges without the permanent ones,
    // and it is not cut down to equipMax. If it already holds equipMax ids, every unselected row
    // stays locked until one is removed.
    val initialSelected =
        state.badges.filter { it.id !in permanentIds && !ForumBadgeCodec.isPermanentTeamBadge(it) }.map { it.id }.toSet()
    // Keyed on state, so a new state value rebuilds the selection from the fresh equipped list and
    // discards unconfirmed toggles.
    var selectedIds by remember(state) { mutableStateOf(initialSelected) }

    // Confirm sends the ids in set iteration order: the initially equipped ids first, then ids
    // added in click order. It is disabled while loading so a second request cannot start
    // mid-update.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(selectedIds.toList()) },
                enabled = !loading,
            ) { Text(stringResource(R.string.forum_badges_apply_equip)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.forum_badges_configure_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.forum_badges_configure_hint, state.equipMax),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The permanent section is omitted entirely when there are no permanent badges,
                // rather than showing an empty label.
                if (state.permanentBadges.isNotEmpty()) {
                    Text(
                        stringResource(R.string.forum_badges_permanent),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        state.permanentBadges.forEach { badge ->
                            ForumBadgeImage(badge, remoteBadgeImages, size = 24.dp)
                        }
                    }
                }
                if (equippable.isEmpty()) {
                    Text(
                        stringResource(R.string.forum_badges_none_owned),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Badge ids serve as item keys, and LazyColumn rejects duplicate keys, so
                        // ids in owned must be unique.
                        items(equippable, key = { it.id }) { badge ->
                            val selected = selectedIds.contains(badge.id)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Removing is always allowed, and adding only while under
                                        // the limit. With equipMax 3 and {1, 2, 3} selected,
                                        // tapping 4 leaves the set unchanged, while tapping 2
                                        // gives {1, 3}.
                                        selectedIds =
                                            if (selected) {
                                                selectedIds - badge.id
                                            } else if (selectedIds.size <
                                                state.equipMax
                                            ) {
                                                selectedIds + badge.id
                                            } else {
                                                selectedIds
                                            }
                                    }.padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // With a null onCheckedChange the checkbox only shows state, and
                                // the row's clickable handles taps. Its enabled flag repeats the
                                // row's add rule, so at the limit the unselected boxes look
                                // disabled.
                                Checkbox(
                                    checked = selected,
                                    onCheckedChange = null,
                                    enabled =
                                    selected ||
                                        selectedIds.size <
                                        state.equipMax,
                                )
                                ForumBadgeImage(badge, remoteBadgeImages)
                                // A blank description falls back to the id, so badge 17 shows as
                                // "#17".
                                Text(
                                    badge.description.ifBlank { "#${badge.id}" },
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
                // The spinner appears under the list instead of replacing it, so the choices stay
                // visible during a request.
                if (loading) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        },
    )
}

/**
 * Shows the given badges in one row at 28dp, or a "none equipped" message in the same place when
 * the list is empty, passing the caller's modifier to whichever one is drawn.
 */
@Composable
fun ForumBadgePreviewRow(
    badges: List<ForumBadge>,
    remoteBadgeImages: Map<String, ByteArray>,
    modifier: Modifier = Modifier,
) {
    if (badges.isEmpty()) {
        Text(
            stringResource(R.string.forum_badges_none_equipped),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = modifier,
        )
        // The early return keeps the empty-state text and the badge row from both being drawn.
        return
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        badges.forEach { ForumBadgeImage(it, remoteBadgeImages, size = 28.dp) }
    }
}
