/*
 * Lists the vault's identity profile summaries for the host and port of the activity's current
 * identity endpoint, suspending while the vault answers.
 */
package io.github.belnenor.app

import io.github.belnenor.app.identity.IdentityProfileSummary

internal class ListIdentityProfiles(private val activity: MainActivity) {
    suspend operator fun invoke(): List<IdentityProfileSummary> {
        val (host, port) = activity.currentIdentityEndpoint()
        return activity.identityVault.listProfilesForServer(host, port)
    }
}
