/*
 * Runs the supplied suspend loader and passes either the profile list or an error message to the
 * given setters.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary

internal suspend fun loadIdentityProfiles(
    loadProfiles: suspend () -> List<IdentityProfileSummary>,
    setProfiles: (List<IdentityProfileSummary>) -> Unit,
    context: Context,
    setError: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    runCatching { loadProfiles() }.onSuccess(setProfiles).onFailure {
        // If the failure has no message, a localized load-failed string is shown instead.
        setError(it.message ?: context.getString(R.string.settings_identity_manager_load_failed))
    }
    // Loading is cleared after both success and failure.
    setLoading(false)
}
