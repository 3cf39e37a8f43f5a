/*
 * Downloads badge images into a shared map keyed by trimmed URL, skipping blank or already-cached
 * URLs and ignoring errors for each badge. Each non-empty download is added through an atomic
 * update, which copies the map and evicts entries from the front of its iteration order.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.protocol.ForumBadge
import kotlinx.coroutines.flow.update

suspend fun SettingsViewModel.prefetchBadgeImages(badges: List<ForumBadge>) {
    for (badge in badges) {
        val url = badge.imageUrl.trim()
        if (url.isEmpty() || url in mutableBadgeImages.value) continue
        runCatching {
            downloadUrl(url)
                ?.takeIf { it.isNotEmpty() }
                ?.let { bytes ->
                    mutableBadgeImages.update { current ->
                        val next = LinkedHashMap(current)
                        next[url] = bytes
                        var total = next.values.sumOf { it.size.toLong() }
                        // Evict oldest entries until the cache fits 64 entries and 4 MiB
                        val iterator = next.entries.iterator()
                        // Eviction stops at 64 entries and 4 MiB. With 65 small entries, one is
                        // removed. A single image over 4 MiB evicts every entry, itself included.
                        while (iterator.hasNext() && (next.size > 64 || total > 4 * 1024 * 1024L)) {
                            total -= iterator.next().value.size.toLong()
                            iterator.remove()
                        }
                        next
                    }
                }
        }
    }
}
