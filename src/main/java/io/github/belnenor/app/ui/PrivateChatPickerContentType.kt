/*
 * Turns a per-chat content-type function into a lookup by list index.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.service.OpenPrivateChat

private class PrivateChatPickerContentType(
    private val contentType: (OpenPrivateChat) -> Any,
    private val items: List<OpenPrivateChat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
