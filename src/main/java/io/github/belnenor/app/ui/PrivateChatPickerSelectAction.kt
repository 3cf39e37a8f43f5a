/*
 * Binds one private chat tab to the select callback; invoking it passes that tab's clientId to
 * onSelect.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.service.OpenPrivateChat

internal class PrivateChatPickerSelectAction(
    private val onSelect: (Int) -> Unit,
    private val tab: OpenPrivateChat,
) : Function0<Unit> {
    override fun invoke() = onSelect(tab.clientId)

}
