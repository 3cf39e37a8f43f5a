/*
 * Renders an identity profile as one full-width line: an optional check mark, the profile label, a
 * dot separator, and the profile's security level formatted through a string resource.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary

internal class IdentityProfileButtonContent(
    private val profile: IdentityProfileSummary,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // The check mark comes from the profile's own selected flag, not from a comparison. The
        // text is built here because stringResource can only be called during composition.
        Text(
            text = (if (profile.selected) "✓ " else "") +
                "${profile.label}  ·  ${stringResource(
                    id = R.string.settings_identity_security_level,
                    profile.securityLevel,
                )}",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
