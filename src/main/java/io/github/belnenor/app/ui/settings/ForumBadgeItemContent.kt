/*
 * Renders one row of a lazy list of forum badges: a checkbox, the badge image and its name.
 * Tapping the row and toggling the checkbox both replace the shared selectedIds set, so every
 * reader of that state recomposes. Adding an id is capped at badgesState.equipMax, while removing
 * one is never blocked.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.belnenor.app.ui.ForumBadgeImage
import io.github.belnenor.protocol.ForumBadge
import io.github.belnenor.protocol.ForumBadgesState

/**
 * invoke indexes items directly, so the lazy list must pass an index within its bounds or the
 * lookup throws.
 */
internal class ForumBadgeItemContent(
    private val items: List<ForumBadge>,
    private val selectedIds: MutableState<Set<Int>>,
    private val badgesState: ForumBadgesState,
    private val remoteBadgeImages: Map<String, ByteArray>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val badge = items[index]
        // The click handler below reuses this value from the last composition instead of reading
        // the set again.
        val checked = selectedIds.value.contains(badge.id)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // With equipMax 3 and {1, 2, 3} selected, tapping badge 4 reassigns the same
                    // set and nothing changes, while tapping badge 2 yields {1, 3}.
                    selectedIds.value = if (checked) {
                        selectedIds.value - badge.id
                    } else if (selectedIds.value.size < badgesState.equipMax) {
                        selectedIds.value + badge.id
                    } else {
                        selectedIds.value
                    }
                }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = { ok ->
                    selectedIds.value = if (ok && selectedIds.value.size < badgesState.equipMax) {
                        selectedIds.value + badge.id
                    } else if (!ok) {
                        selectedIds.value - badge.id
                    } else {
                        selectedIds.value
                    }
                },
            )
            ForumBadgeImage(badge, remoteBadgeImages, size = 22.dp)
            Text(
                text = badge.name,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
