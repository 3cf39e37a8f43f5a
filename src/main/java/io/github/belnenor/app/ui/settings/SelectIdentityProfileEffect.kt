/*
 * Selects an identity profile by id, then refreshes the list. The outcome is left in the shared
 * error and loading states for the settings UI.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary

// Selects a profile (a thrown error counts as failure), then reloads the profile list.
internal suspend fun SelectIdentityProfileEffect(
    context: Context,
    onSelectIdentityProfile: suspend (String) -> Boolean,
    profileId: String,
    identityError: MutableState<String?>,
    onLoadIdentityProfiles: suspend () -> List<IdentityProfileSummary>,
    identityProfiles: MutableState<List<IdentityProfileSummary>?>,
    identityLoading: MutableState<Boolean>,
) {
    // A false result and any thrown exception both end up as the same select-failed message.
    val selected = runCatching { onSelectIdentityProfile(profileId) }.getOrDefault(false)
    if (!selected) identityError.value = context.getString(R.string.settings_identity_manager_select_failed)
    // The list is reloaded whatever the selection outcome. A load failure replaces the select
    // message with the exception text or a fallback.
    runCatching { onLoadIdentityProfiles() }
        .onSuccess { identityProfiles.value = it }
        .onFailure {
            identityError.value = it.message ?: context.getString(R.string.settings_identity_manager_load_failed)
        }
    identityLoading.value = false
}
