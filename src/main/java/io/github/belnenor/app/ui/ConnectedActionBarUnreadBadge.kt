/*
 * Shows the unread chat message count as a badge in the action bar.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.belnenor.app.service.TeamSpeakServiceState

internal class ConnectedActionBarUnreadBadge(
    private val state: TeamSpeakServiceState,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // With zero or a negative unread count no badge is drawn at all.
        if (state.chat.unreadCount > 0) {
            Badge {
                // Clamped at 99, so 250 unread messages show as 99.
                Text(
                    text = state.chat.unreadCount.coerceAtMost(99).toString(),
                )
            }
        }
    }

}
