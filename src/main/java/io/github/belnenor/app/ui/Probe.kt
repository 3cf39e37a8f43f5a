package io.github.belnenor.app.ui

/** Default action that always reports failure. */
private suspend fun probe(address: Int) = false
