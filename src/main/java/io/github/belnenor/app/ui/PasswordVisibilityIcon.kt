/*
 * Draws the icon for the password toggle and picks both its image and its content description from
 * passwordVisible.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

@Composable
internal fun PasswordVisibilityIcon(
    passwordVisible: MutableState<Boolean>,
) {
    // The icon shows the action a tap will take: VisibilityOff while the text is shown and
    // Visibility while it is masked, matching the hide and show descriptions.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (passwordVisible.value) {
            stringResource(R.string.hide_password)
        } else {
            stringResource(R.string.show_password)
        },
    )
}
