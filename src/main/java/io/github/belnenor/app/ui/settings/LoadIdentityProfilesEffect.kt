/*
 * Fetches the identity profile list into shared state and records a load error. It uses the
 * exception's message, or a fallback string when there is none, and then clears the loading flag.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary

// Loads the identity profiles and reports a load error, then clears the loading flag.
internal suspend fun LoadIdentityProfilesEffect(
    onLoadIdentityProfiles: suspend () -> List<IdentityProfileSummary>,
    identityProfiles: MutableState<List<IdentityProfileSummary>?>,
    context: Context,
    identityError: MutableState<String?>,
    identityLoading: MutableState<Boolean>,
) {
    runCatching { onLoadIdentityProfiles() }
        .onSuccess { identityProfiles.value = it }
        .onFailure {
            // On failure the previous list stays in identityProfiles and only the error changes.
            identityError.value = it.message ?: context.getString(R.string.settings_identity_manager_load_failed)
        }
    identityLoading.value = false
}
