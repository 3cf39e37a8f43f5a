/*
 * Asks serviceBinder to create a channel group, yielding null when serviceBinder is null.
 */
package io.github.belnenor.app

internal suspend fun MainActivity.createChannelGroup(name: String): Int? =
    serviceBinder?.createChannelGroup(name)
