package io.github.belnenor.app.ui

/**
 * Completes with Unit for every name, with no other effect on any state.
 */
suspend fun mainScreenStringAck(name: String) =
    Unit
