/*
 * Invoking it with a SavedServer forwards it to MainViewModel.saveServer and returns its result.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SavedServer

internal class SaveServer(
    private val viewModel: MainViewModel,
) {
    operator fun invoke(server: SavedServer) = viewModel.saveServer(server)
}
