package io.github.belnenor.app.ui

/** Default lookup that always returns null. */
private suspend fun noLookup(query: String) = null
