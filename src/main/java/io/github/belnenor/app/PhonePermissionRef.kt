/*
 * Wraps the activity's maybeRequestPhonePermission as a no-argument function object.
 */
package io.github.belnenor.app

internal class PhonePermissionRef(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() =
        receiver.maybeRequestPhonePermission()
}
