/*
 * Draws the action bar's open-chat button, a circular action button that is never marked active
 * and calls onOpenChat when clicked.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class ConnectedActionBarOpenChatButton(
    private val onOpenChat: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // The localized chat_open text is the button's content description, while the inner chat
        // icon has none of its own.
        ActionCircleButton(active = false, onClick = onOpenChat, contentDescription = stringResource(R.string.chat_open), content = { Icon(imageVector = Icons.AutoMirrored.Outlined.Chat, contentDescription = null) })
    }

}
