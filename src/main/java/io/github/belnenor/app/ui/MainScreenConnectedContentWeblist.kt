package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.protocol.PublicGtsServer
import io.github.belnenor.app.protocol.PublicGtsServerDirectory

/** Loads the public server list, falling back to an empty list on failure. */
suspend fun mainScreenConnectedContentWeblist(
    weblistServers: MutableState<List<PublicGtsServer>>
) {
        // Any exception from the fetch yields an empty list instead of propagating to the caller.
        weblistServers.value = runCatching { PublicGtsServerDirectory.fetch() }.getOrElse { emptyList() }
    }
