package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Participant

/** Pins your own client to the top of the channel tree regardless of the sort order. */
internal fun <T : Any> OwnClientFirstComparator(ownClientId: Int?): Comparator<T> =
    compareByDescending { ownClientId != null && (it as Ts3Participant).id == ownClientId }
