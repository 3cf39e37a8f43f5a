/*
 * Draws the inbox top bar in one of two modes, chosen by whether a conversation detail is
 * non-null. With a detail, the title, back action and browser action all refer to that
 * conversation. Without one, the bar shows the inbox title with refresh and compose actions, gated
 * by the loading and sending flags in state. Compose is requested by writing true into the
 * showCompose state that the caller passes in.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import io.github.belnenor.app.R
import io.github.belnenor.app.protocol.ForumConversationDetail
import io.github.belnenor.app.settings.ForumInboxUiState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ForumInboxAppBarContent(
        state: ForumInboxUiState,
        detail: ForumConversationDetail?,
        onBack: () -> Unit,
        onCloseConversation: () -> Unit,
        onRefresh: () -> Unit,
        onOpenInBrowser: (String) -> Unit,
        showCompose: MutableState<Boolean>,
    ) {
        // The title prefers the peer name, falls back to the conversation title when the name is
        // blank, and uses the inbox string when no detail is open; it is cut to one line with an
        // ellipsis.
        TopAppBar(
            title = {
                Text(
                    text = detail?.conversation?.let { c -> c.peerName.ifBlank { c.title } }
                            ?: stringResource(
                                R.string.forum_inbox_title,
                            ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = { if (detail != null) onCloseConversation() else onBack() },
                ) {
                    // The same arrow serves both modes: it closes an open conversation, and only
                    // calls onBack when no detail is shown.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.back),
                    )
                }
            },
            actions = {
                if (detail != null) {
                    // Hands the conversation's openUrl string to onOpenInBrowser.
                    IconButton(onClick = { onOpenInBrowser(detail.conversation.openUrl) }) {
                        Icon(
                            Icons.Filled.OpenInBrowser,
                            stringResource(R.string.forum_inbox_open_in_browser),
                        )
                    }
                } else {
                    // Refresh is disabled while loading, so a second load cannot start from this
                    // button.
                    IconButton(onClick = onRefresh, enabled = !state.loading) {
                        Icon(Icons.Filled.Refresh, stringResource(R.string.forum_inbox_refresh))
                    }
                    // remember keeps one click lambda across recompositions; compose stays
                    // disabled while either loading or sending.
                    IconButton(
                        onClick = remember { { showCompose.value = true } },
                        enabled = !state.loading && !state.sending,
                    ) {
                        Icon(Icons.Filled.Create, stringResource(R.string.forum_inbox_compose))
                    }
                }
            },
        )
    }
