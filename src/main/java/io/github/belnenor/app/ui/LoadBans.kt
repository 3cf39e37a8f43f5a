package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Ban

/** Default ban loader that always returns an empty list. */
private suspend fun loadBans() = emptyList<Ts3Ban>()
