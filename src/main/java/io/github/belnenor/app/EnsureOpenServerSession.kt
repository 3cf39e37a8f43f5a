/*
 * Invoking it passes host and port unchanged to MainViewModel.ensureOpenServerSession and returns
 * its result.
 */
package io.github.belnenor.app

internal class EnsureOpenServerSession(
    private val viewModel: MainViewModel,
) {
    operator fun invoke(host: String, port: Int) = viewModel.ensureOpenServerSession(host, port)
}
