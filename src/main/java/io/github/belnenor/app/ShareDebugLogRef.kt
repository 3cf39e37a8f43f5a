/*
 * Wraps the activity's debug log sharing as a no-argument function object.
 */
package io.github.belnenor.app

internal class ShareDebugLogRef(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() =
        receiver.shareDebugLog()
}
