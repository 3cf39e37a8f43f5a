package io.github.belnenor.app.ui

/** Default lookup that always returns null. */
internal suspend fun noLookupAlt(channelName: String) = null
