/*
 * Selects the profile with the given id for the activity's current identity host and port,
 * returning the vault's Boolean answer; exceptions are not caught here.
 */
package io.github.belnenor.app

internal class SelectProfileForServer(
    private val activity: MainActivity,
) {
    suspend operator fun invoke(id: String): Boolean {
        val (host, port) = activity.currentIdentityEndpoint()
        return activity.identityVault.selectProfileForServer(host, port, id)
    }
}
