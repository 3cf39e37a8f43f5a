/*
 * Draws one open private chat as an input chip in a lazy list, picking the chat by index from a
 * list fixed when the instance is built. The label is the nickname resolved from the chat's client
 * id against the open chats and the connected participants. Tapping the chip passes the whole chat
 * to onSelect. Tapping the close icon passes only the client id to onClose.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.service.OpenPrivateChat

/**
 * All inputs are captured at construction, so a change to the list, the names or the selection
 * needs a new instance to show up.
 */
private class PrivateChatPickerItem(
    private val items: List<OpenPrivateChat>,
    private val openPrivateChats: List<Pair<Int, String>>,
    private val participants: List<ConnectedParticipant>,
    private val selectedId: Int,
    private val onSelect: (OpenPrivateChat) -> Unit,
    private val onClose: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val open = items[index]
        val name = resolvePrivateChatNickname(
            targetId = open.clientId,
            openPrivateChats = openPrivateChats,
            participants = participants,
        )
        // The chip is shown as selected only when its client id equals selectedId. The close icon
        // has its own click handler with no ripple. Its content description includes the nickname,
        // so each chip's close action is announced for that chat.
        InputChip(
            selected = open.clientId == selectedId,
            onClick = { onSelect(open) },
            label = {
                Text(
                    text = name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            leadingIcon = {
                Icon(imageVector = Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(18.dp))
            },
            trailingIcon = {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.chat_close_private, name),
                    modifier = Modifier
                        .size(18.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onClose(open.clientId) },
                        ),
                )
            },
        )
    }
}
