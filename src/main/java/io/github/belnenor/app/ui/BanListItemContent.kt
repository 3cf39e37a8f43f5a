package io.github.belnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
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
        // An index past the end of items throws.
        val ban = items[index]
        // The row shows as busy only while busyId matches this ban; recomposition builds a new
        // delete action each time.
        BanListRow(
            ban, dateFormat, busyId.value == ban.id,
            BanListDeleteAction(
                coroutineScope, ban, onDelete, busyId, bans, loading, error, onLoad,
            ),
        )
        // A divider follows every row, including the last.
        HorizontalDivider()
    }
}
