/*
 * Gives null for any channel id; the argument is never read and nothing suspends.
 */
package io.github.belnenor.app.ui

suspend fun mainScreenIntNull(channelId: Int): Int? =
    null
