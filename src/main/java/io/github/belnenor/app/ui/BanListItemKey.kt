/*
 * Turns a per-ban key function into a per-index one through items[index].
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Ban

class BanListItemKey(
    private val key: (Ts3Ban) -> Any,
    private val items: List<Ts3Ban>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
