/*
 * Creates an identity profile, then refreshes the list. It records a failure message in the shared
 * error state, reloads the profiles and clears the loading flag the caller set.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary
import kotlin.coroutines.cancellation.CancellationException

// Creates a profile at the given level (a thrown error counts as failure), then reloads the profile list.
internal suspend fun CreateIdentityProfileEffect(
    context: Context,
    onCreateIdentityProfile: suspend (Int) -> Boolean,
    level: Int,
    identityError: MutableState<String?>,
    onLoadIdentityProfiles: suspend () -> List<IdentityProfileSummary>,
    identityProfiles: MutableState<List<IdentityProfileSummary>?>,
    identityLoading: MutableState<Boolean>,
) {
    // Cancellation is rethrown so the coroutine can stop. Any other exception becomes false, just
    // like an unsuccessful create.
    val created = runCatching { onCreateIdentityProfile(level) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(false)
    if (!created) identityError.value = context.getString(R.string.settings_identity_manager_create_failed)
    // The list is reloaded even after a failed create. A load error overwrites the create message,
    // so only the later error is shown.
    runCatching { onLoadIdentityProfiles() }
        .onSuccess { identityProfiles.value = it }
        .onFailure {
            if (it is CancellationException) throw it
            identityError.value = it.message ?: context.getString(R.string.settings_identity_manager_load_failed)
        }
    identityLoading.value = false
}
