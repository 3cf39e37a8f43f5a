package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Ban

/**
 * Delegates to reload with the same state holders and adds no behavior of its own.
 */
internal suspend fun reloadAfterLaunch(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onLoad: suspend () -> List<Ts3Ban>,
    bans: MutableState<List<Ts3Ban>>,
) {
    reload(loading, error, onLoad, bans)
}

/** Loads the bans again; a failure leaves the list as it was and shows its message. */
internal suspend fun reload(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onLoad: suspend () -> List<Ts3Ban>,
    bans: MutableState<List<Ts3Ban>>,
) {
    loading.value = true
    error.value = ""
    runCatching { onLoad() }
        .onSuccess { bans.value = it }
        .onFailure { error.value = it.message ?: it.toString() }
    loading.value = false
}
