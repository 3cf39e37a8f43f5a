/*
 * Turns a key function that takes an index and a server into a key lookup by index alone.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

internal class ServerKeySelector(
    private val key: (Int, SavedServer) -> Any,
    private val items: List<SavedServer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
