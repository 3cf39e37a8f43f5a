/*
 * Asks the activity's identity vault to create a profile at the given security level for the
 * activity's current identity host and port, and reports the outcome as a Boolean.
 */
package io.github.belnenor.app

internal class CreateProfileForServer(
    private val activity: MainActivity,
) {
    suspend operator fun invoke(securityLevel: Int): Boolean {
        val (host, port) = activity.currentIdentityEndpoint()
        // runCatching turns any exception from creation into false; the endpoint lookup above is
        // not guarded.
        return runCatching { activity.identityVault.createProfileForServer(host, port, securityLevel) }.isSuccess
    }
}
