/*
 * Adapts a per-badge content-type function into an index-based lambda that looks up items[index]
 * before calling it.
 */
package io.github.belnenor.app.ui.settings

import io.github.belnenor.protocol.ForumBadge

internal class ItemContentTypeLambda(
    private val contentType: (ForumBadge) -> Any?,
    private val items: List<ForumBadge>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
