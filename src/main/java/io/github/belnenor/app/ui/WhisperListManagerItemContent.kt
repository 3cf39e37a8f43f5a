/*
 * Draws one row of the whisper list manager for the item at a given index. Clicking anywhere on
 * the row activates the list through WhisperListManagerActivateAction. The trailing edit and
 * delete icon buttons use WhisperListManagerEditAction and WhisperListManagerDeleteAction, all
 * bound to the same list. The texts show the list's name and its entry count. editorTarget is
 * shared state that only the edit button writes.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.whisper.WhisperList

class WhisperListManagerItemContent(
    val items: List<WhisperList>,
    val onActivate: (WhisperList) -> Unit,
    val editorTarget: MutableState<WhisperList?>,
    val onDelete: (WhisperList) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    @Override
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise get throws IndexOutOfBoundsException.
        val list = items.get(index)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = WhisperListManagerActivateAction(onActivate, list))
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = list.name, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(
                    text = stringResource(R.string.whisper_lists_entry_count, list.entries.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            IconButton(
                onClick = WhisperListManagerEditAction(list, editorTarget),
                content = { Icon(Icons.Default.Edit, contentDescription = null) },
            )
            IconButton(
                onClick = WhisperListManagerDeleteAction(onDelete, list),
                content = { Icon(Icons.Default.Delete, contentDescription = null) },
            )
        }
    }
}
