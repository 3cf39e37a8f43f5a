/*
 * Renders one chat session as a vertical stack: a header with a title and a close button, a row of
 * three mode chips, a private-chat picker shown only in PRIVATE mode, the message area, and an
 * input bar. It keeps no state of its own. It reads the mode, target and open chats from
 * state.chat and state.snapshot, and reports every user choice through the callbacks, so a mode or
 * target change appears only once the caller updates state. The caller also owns the filtered
 * message list, the empty-state hint and the draft, which is written on each keystroke and cleared
 * after a send.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.ui.theme.LocalUiDesignTokens
import io.github.belnenor.app.ui.theme.tokenSurface
import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ChatTargetMode

@Composable
internal fun ChatDialogSessionContent(
    state: TeamSpeakServiceState,
    onSelectMode: (ChatTargetMode, Int) -> Unit,
    onClosePrivateChat: (Int) -> Unit,
    filtered: List<ChatMessage>,
    emptyChatHintRes: Int?,
    listState: LazyListState,
    headerTitle: String,
    onDismiss: () -> Unit,
    draft: MutableState<String>,
    onSend: (String) -> Unit,
    canSendPrivate: Boolean,
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header surface uses the theme's panelAlpha token.
        Row(
            Modifier
                .fillMaxWidth()
                .tokenSurface(MaterialTheme.shapes.extraLarge, LocalUiDesignTokens.current.panelAlpha)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the title all width left over after the close button, so the button
            // stays at the right edge and a long title is cut to one ellipsized line.
            Text(
                headerTitle,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            IconButton(onClick = onDismiss) {
                Icon(
                    Icons.Rounded.Close,
                    "关闭聊天窗口",
                    Modifier,
                    Color.Unspecified,
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            Arrangement.spacedBy(8.dp),
            Alignment.Top,
        ) {
            // The chip's selected state comes only from state.chat.activeMode. Clicking reports
            // SERVER with target 0, because no specific target is passed for server chat.
            FilterChip(
                selected = state.chat.activeMode == ChatTargetMode.SERVER,
                onClick = {
                    onSelectMode(ChatTargetMode.SERVER, 0)
                },
                label = {
                    Text(
                        "服务器",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
            )
            // Reports the snapshot's current channel as the target and falls back to 0 when
            // currentChannelId is null.
            FilterChip(
                selected = state.chat.activeMode == ChatTargetMode.CHANNEL,
                onClick = {
                    onSelectMode(
                        ChatTargetMode.CHANNEL,
                        state.snapshot.currentChannelId ?: 0,
                    )
                },
                label = {
                    Text(
                        "频道",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
            )
            // coerceAtLeast(0) keeps the last private target when it is valid and clamps negative
            // ids. For example, an activeTargetId of 7 is passed as 7, while -1 is passed as 0.
            FilterChip(
                selected = state.chat.activeMode == ChatTargetMode.PRIVATE,
                onClick = {
                    onSelectMode(
                        ChatTargetMode.PRIVATE,
                        state.chat.activeTargetId.coerceAtLeast(0),
                    )
                },
                label = {
                    Text(
                        "私聊",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
            )
        }
        // The picker gets the raw state values. Picking a user reports PRIVATE with that uid, and
        // close requests are forwarded unchanged to onClosePrivateChat.
        if (state.chat.activeMode == ChatTargetMode.PRIVATE) {
            val openPrivateChats = state.chat.openPrivateChats
            val messages = state.chat.messages
            val ownClientId = state.snapshot.ownClientId
            val participants = state.snapshot.participants
            val activeTargetId = state.chat.activeTargetId
            PrivateChatPicker(
                openPrivateChats,
                messages,
                ownClientId,
                participants,
                activeTargetId,
                { uid ->
                    onSelectMode(ChatTargetMode.PRIVATE, uid)
                },
                onClosePrivateChat,
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
        // The hint shows only when the list is empty and a hint resource is given. An empty list
        // with a null hint falls through to the LazyColumn, which then shows just its two spacers.
        if (filtered.isEmpty() && emptyChatHintRes != null) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                Alignment.Center,
            ) {
                Text(
                    stringResource(emptyChatHintRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // weight(1f) lets the list take the space between the chips and the input bar, which
            // keeps the bar at the bottom. The caller's listState lets it control scrolling, for
            // example jumping to new messages.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The spacer items act as top and bottom padding that scroll with the content.
                // Because spacedBy(8.dp) also applies between a spacer and its neighbour, each end
                // gets 16dp before the first message and after the last.
                item {
                    Spacer(Modifier.height(8.dp))
                }
                // Keying by message id keeps item identity stable when messages are inserted. The
                // ids in filtered must be unique, because LazyColumn rejects duplicate keys at
                // runtime.
                items(filtered, key = { it.id }) { message ->
                    ChatMessageItemContent(message)
                }
                item {
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        // The padding before tokenSurface is an outer 12dp margin around the surface, and the
        // padding after it is inner spacing. The surface alpha is 0.12 above listItemAlpha, so a
        // token of 0.2 gives 0.32.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .tokenSurface(
                    MaterialTheme.shapes.large,
                    0.12f + LocalUiDesignTokens.current.listItemAlpha,
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // canSendPrivate enables or disables this field and the send button together, whatever
            // the active mode is. Each keystroke writes straight into the caller's draft state.
            OutlinedTextField(
                draft.value,
                onValueChange = {
                    draft.value = it
                },
                Modifier.weight(1f),
                enabled = canSendPrivate,
                placeholder = {
                    Text(
                        "输入消息",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(onSend = {
                    if (draft.value.isNotBlank()) {
                        // Drafts that are empty or only whitespace are ignored and kept. Any other
                        // draft is sent as typed, without trimming. onSend reads the value before
                        // the draft is cleared, so the order of these two lines matters.
                        onSend(draft.value)
                        draft.value = ""
                    }
                }),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            Spacer(Modifier.width(8.dp))
            IconButton(
                onClick = {
                    if (draft.value.isNotBlank()) {
                        // This repeats the keyboard Send action, so the blank check and the
                        // clear-after-send must stay the same in both places.
                        onSend(draft.value)
                        draft.value = ""
                    }
                },
                enabled = canSendPrivate,
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.Send,
                    "发送",
                    Modifier,
                    Color.Unspecified,
                )
            }
        }
    }
}
