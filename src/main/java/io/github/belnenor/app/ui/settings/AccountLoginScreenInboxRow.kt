/*
 * Renders one AccountNavRow labelled with the forum_inbox_open string resource that runs
 * onOpenForumInbox when activated.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.belnenor.app.R

internal class AccountLoginScreenInboxRow(
    private val onOpenForumInbox: () -> Unit,
) {
    @Composable
    operator fun invoke(accountScope: ColumnScope) {
        AccountNavRow(R.string.forum_inbox_open, onOpenForumInbox)
    }
}
