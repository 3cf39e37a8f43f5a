/*
 * Renders the live stream count inside a badge.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConnectedActionBarLiveStreamBadge(
    private val liveStreamCount: Int,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        Badge {
            // Counts above 99 are clamped, so 150 shows as 99; no check skips a count of 0, which
            // still draws a badge.
            Text(
                text = liveStreamCount.coerceAtMost(99).toString(),
            )
        }
    }

}
