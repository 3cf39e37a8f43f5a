/*
 * Turns a per-chat key function into a key lookup by list index.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.service.OpenPrivateChat

private class PrivateChatPickerKey(
    private val key: (OpenPrivateChat) -> Any,
    private val items: List<OpenPrivateChat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
