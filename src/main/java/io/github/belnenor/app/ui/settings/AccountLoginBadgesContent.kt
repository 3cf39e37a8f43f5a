/*
 * Renders the badges part of an account screen inside the caller's Column. It shows a hint, then
 * either a no-badges message or a preview row of equipped badges, then sync and change buttons,
 * and finally an optional error line and spinner. All state comes from the caller: the badge
 * state, image bytes keyed by string, error text and loading flag are read here, and sync requests
 * go back through callbacks. The change button opens the dialog by setting a MutableState that the
 * caller owns and observes.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.belnenor.app.R
import io.github.belnenor.protocol.ForumBadgesState

@Composable
internal fun ColumnScope.AccountLoginBadgesContent(
    badgesState: ForumBadgesState?,
    badgeImages: Map<String, ByteArray>,
    badgeError: String?,
    badgeLoading: Boolean,
    onClearBadgeError: () -> Unit,
    onSyncBadges: () -> Unit,
    showBadgeDialogState: MutableState<Boolean>
) {
    Text(
        text = stringResource(R.string.account_badges_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 10.dp)
    )
    // A null badgesState, for example before any sync has finished, is treated like an empty list,
    // so the no-badges message shows instead of the preview row.
    val badges = badgesState?.badges ?: emptyList()
    if (badges.isEmpty()) {
        Text(
            text = stringResource(R.string.forum_badges_none_equipped),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 10.dp)
        )
    } else {
        ForumBadgePreviewRow(
            badges,
            badgeImages,
            Modifier.fillMaxWidth().padding(bottom = 12.dp)
        )
    }
    // Both buttons get weight 1f, so they split the row width evenly after the 8dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This button shows only an icon, so its content description is its only label for screen
        // readers. It is disabled while badgeLoading is true, so a second sync cannot be started
        // here while one is running.
        OutlinedButton(
            onClick = { onClearBadgeError()
                onSyncBadges() },
            modifier = Modifier.weight(1f),
            enabled = !badgeLoading,
            content = { Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = stringResource(R.string.forum_badges_sync)
            ) }
        )
        // Besides the loading check, this button also needs a non-null badgesState. A loaded state
        // with zero badges still enables it, but the dialog cannot open before any state exists.
        Button(
            onClick = { onClearBadgeError()
                showBadgeDialogState.value = true },
            modifier = Modifier.weight(1f),
            enabled = !badgeLoading && badgesState != null,
            content = { Text(stringResource(R.string.forum_badges_change_equipped)) }
        )
    }
    if (badgeError != null) {
        Text(
            text = badgeError,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
    // The spinner sits below any error text, so an error line and the spinner can be visible
    // together.
    if (badgeLoading) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 2.dp
            )
        }
    }
}
