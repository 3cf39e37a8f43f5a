/*
 * Downloads each URL in turn, caching accepted bytes in remoteBadgeImages and adding rejected or
 * throwing URLs to badgeImageFetchFailed; the finally block removes the URL from
 * badgeImageFetchInFlight either way.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.flow.update

/** Best-effort prefetch for forum badge images over HTTP. */
internal fun TeamSpeakService.prefetchForumBadgeImages(toFetch: List<String>) {
    for (url in toFetch) {
        try {
            val bytes = downloadHttpUrl(url)
            // The cap is 1 MiB, so a 1,048,577-byte body is rejected just like a null or empty
            // one.
            if (bytes != null && bytes.isNotEmpty() && bytes.size <= 1024 * 1024) {
                mutableState.update { current ->
                    current.copy(remoteBadgeImages = boundedImageCache(current.remoteBadgeImages, url, bytes))
                }
            } else {
                badgeImageFetchFailed.add(url)
            }
        } catch (e: Throwable) {
            badgeImageFetchFailed.add(url)
        } finally {
            badgeImageFetchInFlight.remove(url)
        }
    }
}
