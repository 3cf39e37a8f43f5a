/*
 * Draws a private chat nickname as single-line text, cut with an ellipsis when it is too wide.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class PrivateChatPickerNickname(
    private val nickname: String,
) {
    @Composable
    operator fun invoke() {
        Text(text = nickname, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

}
