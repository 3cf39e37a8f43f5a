/*
 * Wraps the activity's identity export as a no-argument function object.
 */
package io.github.belnenor.app

internal class ExportIdentityRef(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() =
        receiver.exportIdentity()
}
