/*
 * Shows an alert dialog for a forum badge, with the badge name as title, its trimmed description
 * or a fallback message, and an acquisition date when one is known. The close button and a dismiss
 * request both call the same onDismiss, so the caller decides when the dialog stops being shown.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.protocol.ForumBadge
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Small M3 explanation dialog for a forum medal. */
@Composable
fun ForumBadgeTooltipDialog(badge: ForumBadge, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(badge.name) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Trimming makes a description of only whitespace count as empty, so it gets the
                // fallback text instead of an empty-looking body.
                val description = badge.description.trim()
                if (description.isNotEmpty()) {
                    Text(text = description, style = MaterialTheme.typography.bodyMedium)
                } else {
                    // The muted onSurfaceVariant color sets the fallback text apart from a real
                    // description.
                    Text(
                        text = stringResource(R.string.forum_badge_no_description),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A null acquiredAtMs leaves out the date line entirely.
                badge.acquiredAtMs?.let { acquired ->
                    Text(
                        text = stringResource(R.string.forum_badge_acquired_at, formatBadgeAcquiredAt(acquired)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}

/**
 * Formats epoch milliseconds as a medium-length date in the default locale and drops the time of
 * day.
 */
private fun formatBadgeAcquiredAt(epochMs: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Date(epochMs))
