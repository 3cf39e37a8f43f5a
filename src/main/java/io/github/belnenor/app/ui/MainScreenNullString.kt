package io.github.belnenor.app.ui

/**
 * Maps every name to null, so callers never receive a string from it.
 */
suspend fun mainScreenNullString(name: String): String? =
    null
