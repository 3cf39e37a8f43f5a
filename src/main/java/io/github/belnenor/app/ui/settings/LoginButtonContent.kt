/*
 * Fills the login button's row with either a small spinner while a login is in progress or the
 * login label otherwise. The spinner uses onPrimary so it stays visible against the button's
 * default primary-coloured background.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

@Composable
internal fun RowScope.LoginButtonContent(loginInProgress: Boolean) {
    if (loginInProgress) {
        CircularProgressIndicator(
            Modifier.size(22.dp),
            MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.account_login))
    }
}
