/*
 * Draws the eye icon for the password field's trailing toggle from the shared visibility state.
 * While the password is visible, it shows the crossed-out eye and the hide-password description,
 * and otherwise the open eye and the show-password description.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    Icon(
        imageVector = if (passwordVisible.value) {
            Icons.Outlined.VisibilityOff
        } else {
            Icons.Outlined.Visibility
        },
        stringResource(
            if (passwordVisible.value) R.string.hide_password else R.string.show_password,
        ),
    )
}
