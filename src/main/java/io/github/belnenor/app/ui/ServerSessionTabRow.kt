/*
 * Draws a horizontally scrolling strip of server tabs, one per saved session, with an optional
 * trailing "+" chip for adding another. The composable holds no state of its own. The caller
 * passes the selected id and the set of servers listening in the background, and taps are reported
 * back through the onSelect, onClose and onAddTab callbacks. Each tab takes its colors from
 * whether its id matches the selected one.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.ui.theme.LocalUiDesignTokens

/**
 * A tab counts as selected only when its id equals selectedId, so a null selectedId leaves every
 * tab unselected.
 */
@Composable
fun ServerSessionTabRow(
    sessions: List<SavedServer>,
    selectedId: String?,
    selectedIndex: Int?,
    listeningIds: Set<String> = emptySet(),
    showAddTab: Boolean,
    onSelect: (SavedServer) -> Unit,
    onClose: (SavedServer) -> Unit,
    onAddTab: () -> Unit,
) {
    // With no sessions and no add chip, nothing is emitted at all, so the row takes up no height.
    if (sessions.isEmpty() && !showAddTab) return
    val tokens = LocalUiDesignTokens.current
    LazyRow(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Server ids serve as item keys, so each tab's item state stays with its server when tabs
        // are closed or reordered. The ids must be unique within sessions, because LazyRow rejects
        // duplicate keys.
        items(
            items = sessions,
            key = { it.id },
        ) { server ->
            val selected = server.id == selectedId
            val listeningInBackground = server.id in listeningIds
            // Tapping anywhere on the tab selects it, while the close button inside it handles its
            // own taps.
            Surface(
                onClick = { onSelect(server) },
                shape = MaterialTheme.shapes.small,
                color =
                    if (selected) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
            ) {
                Row(
                    modifier = Modifier.padding(start = 10.dp, end = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A server listening in the background gets a trailing note, for example "Home
                    // ♫". Because the text is capped at 140 dp and ellipsized, a long label can
                    // hide the note.
                    val label =
                        if (listeningInBackground) {
                            "${server.displayLabel} ♫"
                        } else {
                            server.displayLabel
                        }
                    Text(
                        text = label,
                        modifier =
                            Modifier
                                .widthIn(max = 140.dp)
                                .padding(vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color =
                            if (selected) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The tab's end padding is zero, so this 28 dp button sits flush with the
                    // tab's right edge.
                    IconButton(
                        onClick = { onClose(server) },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Close server tab", modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
        if (showAddTab) {
            // This fixed key sits in the same key space as server ids and would clash with a
            // server whose id is exactly "add-server-tab".
            item(key = "add-server-tab") {
                // The chip is never shown as selected and only forwards its click to onAddTab.
                FilterChip(
                    selected = false,
                    onClick = onAddTab,
                    label = { Text("+") },
                )
            }
        }
    }
}
