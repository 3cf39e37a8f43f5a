/*
 * Shows a given detail string as a single text line that never wraps.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** Subtitle line inside [WebcamLiveBar]. */
internal class WebcamLiveBarDetailContent(
    private val detail: String,
) {
    @Composable
    operator fun invoke() {
        // With wrapping off and one line allowed, an over-long detail is cut short and ends in an
        // ellipsis.
        Text(
            text = detail,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
