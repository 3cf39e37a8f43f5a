package io.github.belnenor.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.protocol.ForumConversation
import io.github.belnenor.app.protocol.ForumInboxMessage
import io.github.belnenor.app.settings.ForumInboxUiState

/**
 * The forum inbox: the conversation list, or the open conversation with a reply field below it. The app bar's
 * compose action opens a dialog for a new message (recipient and text).
 */
@Composable
fun ForumInboxScreen(
    state: ForumInboxUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenConversation: (ForumConversation) -> Unit,
    onCloseConversation: () -> Unit,
    onSendReply: (String) -> Unit,
    onCompose: (String, String) -> Unit,
    onOpenInBrowser: (String) -> Unit,
) {
    val showCompose = rememberSaveable { mutableStateOf(false) }
    val detail = state.detail
    // System back closes an open conversation first, like the app bar's arrow.
    BackHandler(enabled = detail != null, onBack = onCloseConversation)
    Scaffold(
        topBar = {
            ForumInboxAppBarContent(state, detail, onBack, onCloseConversation, onRefresh, onOpenInBrowser, showCompose)
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            if (detail == null) {
                val items = state.conversations
                LazyColumn(Modifier.weight(1f)) {
                    items(
                        items.size,
                        ConversationListKeySelector({ it.id }, items),
                        ConversationListContentTypeSelector(ConversationListDefaultContentType, items),
                        ConversationListItemContent(items, onOpenConversation),
                    )
                }
            } else {
                val messages = detail.messages
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        messages.size,
                        ConversationDetailKeySelector({ it.id }, messages),
                        ConversationDetailContentTypeSelector(ConversationDetailDefaultContentType, messages),
                        ConversationDetailItemContent(messages),
                    )
                }
                if (detail.canReply) {
                    // The field is keyed on the conversation, so another conversation starts empty.
                    val reply = rememberSaveable(detail.conversation.id) { mutableStateOf("") }
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = reply.value,
                            onValueChange = { reply.value = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(stringResource(R.string.chat_hint)) },
                            enabled = !state.sending,
                        )
                        IconButton(
                            onClick = { onSendReply(reply.value); reply.value = "" },
                            enabled = !state.sending && reply.value.isNotBlank(),
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.chat_send))
                        }
                    }
                }
            }
        }
    }
    if (showCompose.value) {
        val recipient = rememberSaveable { mutableStateOf("") }
        val message = rememberSaveable { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCompose.value = false },
            title = { Text(stringResource(R.string.forum_inbox_compose)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(recipient.value, { recipient.value = it }, label = { Text(stringResource(R.string.username)) }, singleLine = true)
                    OutlinedTextField(message.value, { message.value = it }, label = { Text(stringResource(R.string.chat_hint)) }, minLines = 3)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { onCompose(recipient.value, message.value); showCompose.value = false },
                    enabled = recipient.value.isNotBlank() && message.value.isNotBlank(),
                ) { Text(stringResource(R.string.chat_send)) }
            },
            dismissButton = { TextButton(onClick = { showCompose.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** One conversation: its partner (bold while unread, with a dot), title and the last message's preview. */
@Composable
internal fun ConversationRow(conversation: ForumConversation, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(10.dp).background(
                if (conversation.unread) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                CircleShape,
            ),
        )
        Column(Modifier.weight(1f)) {
            Text(
                conversation.peerName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (conversation.unread) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (conversation.title != conversation.peerName) {
                Text(conversation.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (conversation.preview.isNotBlank()) {
                Text(
                    conversation.preview,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

/** A message: own ones on the right in the primary container colour, the partner's on the left with the author. */
@Composable
internal fun MessageBubble(message: ForumInboxMessage) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.isOwn) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (message.isOwn) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (!message.isOwn && message.author.isNotBlank()) {
                    Text(message.author, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
                Text(message.body, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
