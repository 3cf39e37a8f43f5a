/*
 * Returns null for every channel id, so callers always take their null branch.
 */
package io.github.belnenor.app.ui

suspend fun mainScreenIndexNull(channelId: Int): Int? =
    null
