/*
 * Wraps the activity's identity import launch as a no-argument function object.
 */
package io.github.belnenor.app

internal class LaunchIdentityImportRef(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() =
        receiver.launchIdentityImport()
}
