/*
 * Turns a per-ban content-type function into a per-index one through items[index].
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Ban

class BanListItemContentType(
    private val contentType: (Ts3Ban) -> Any?,
    private val items: List<Ts3Ban>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
