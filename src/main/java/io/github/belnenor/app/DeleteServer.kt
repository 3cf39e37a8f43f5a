/*
 * Invoking it with a server uuid forwards to MainViewModel.deleteServer and returns its result.
 */
package io.github.belnenor.app

internal class DeleteServer(
    private val viewModel: MainViewModel,
) {
    operator fun invoke(uuid: String) = viewModel.deleteServer(uuid)
}
