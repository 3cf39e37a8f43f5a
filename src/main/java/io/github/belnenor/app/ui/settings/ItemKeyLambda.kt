/*
 * Turns a per-badge key function into an index-based one by computing the key from items[index].
 */
package io.github.belnenor.app.ui.settings

import io.github.belnenor.protocol.ForumBadge

internal class ItemKeyLambda(
    private val key: (ForumBadge) -> Any,
    private val items: List<ForumBadge>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
