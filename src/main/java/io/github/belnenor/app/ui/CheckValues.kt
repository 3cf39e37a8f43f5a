package io.github.belnenor.app.ui

/** Default check that always reports failure. */
private suspend fun checkValues(query: String, nick: String, address: String, port: String, identity: Int) = false
