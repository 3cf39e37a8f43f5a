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
internal fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // The icon and its description show what a tap will do: hide while the password is visible,
    // show while it is masked.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = stringResource(if (passwordVisible.value) R.string.hide_password else R.string.show_password)
    )
}
