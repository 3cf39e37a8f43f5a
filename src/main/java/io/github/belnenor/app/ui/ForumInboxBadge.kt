/*
 * Renders a forum inbox notice's badge label as plain text inside a row, and is invoked with a row
 * scope as its receiver.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.github.belnenor.app.protocol.ForumInboxNotice

internal class ForumInboxBadge(private val forumInbox: ForumInboxNotice) {
    @Composable
    operator fun RowScope.invoke() = Text(forumInbox.badgeLabel)
}
