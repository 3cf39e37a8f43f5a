/*
 * Renders one lazy-list row per ban: invoke looks up the ban at index in items and passes it to
 * BanListRow with a busy flag and a delete action, then draws a divider. The busyId, bans, loading
 * and error states are shared with deleteBan, so only the row being deleted shows a spinner and a
 * finished delete changes the list.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import java.util.Date
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Ban
import java.text.DateFormat
import kotlinx.coroutines.CoroutineScope

class BanListItemContent(
    private val items: List<Ts3Ban>,
    private val dateFormat: DateFormat,
    private val busyId: MutableState<Int?>,
    private val coroutineScope: CoroutineScope,
    private val onDelete: suspend (Int) -> Boolean,
    private val bans: MutableState<List<Ts3Ban>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onLoad: suspend () -> List<Ts3Ban>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, so the lazy list's item count has to match items.size.
        val ban = items[index]
        // Busy is true only for the row whose id equals busyId, so with busyId 7 only ban 7 spins;
        // a new delete action is built on every recomposition.
        BanListRow(
            ban, dateFormat, busyId.value == ban.id,
            BanListDeleteAction(
                coroutineScope, ban, onDelete, busyId, bans, loading, error, onLoad,
            ),
        )
        HorizontalDivider()
    }
}

/** One ban: who, why, by whom and until when (∞ = permanent), with its delete button. */
@Composable
internal fun BanListRow(ban: Ts3Ban, dateFormat: DateFormat, busy: Boolean, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(ban.displayName, style = MaterialTheme.typography.bodyMedium)
            // Joins reason, invoker and expiry with " · " and drops blank parts; a null expiry
            // shows ∞, so a ban with an empty reason reads "admin · ∞".
            Text(
                listOf(ban.reason, ban.invokerName, ban.expiresAtEpochMs?.let { dateFormat.format(Date(it)) } ?: "∞")
                    .filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The spinner takes the delete button's place, so a busy row can't be clicked again.
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, stringResource(R.string.ban_delete)) }
        }
    }
}
