/*
 * Binds one private chat tab to the close callback; invoking it passes that tab's clientId to
 * onClose.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.service.OpenPrivateChat

internal class PrivateChatPickerCloseAction(
    private val onClose: (Int) -> Unit,
    private val tab: OpenPrivateChat,
) : Function0<Unit> {
    override fun invoke() = onClose(tab.clientId)

}
