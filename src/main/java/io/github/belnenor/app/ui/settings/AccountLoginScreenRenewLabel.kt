/*
 * Chooses the renew button's content from the handshakeRenewing flag. When the flag is true it
 * shows a spinner, a gap and the renewing string, and when it is false only the renew string.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal class AccountLoginScreenRenewLabel(
    private val handshakeRenewing: Boolean,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // The RowScope argument is the button's content scope, which
        // AccountLoginScreenHandshakeCard passes in explicitly.
        if (handshakeRenewing) {
            CircularProgressIndicator(
                Modifier.size(20.dp), strokeWidth = 2.dp
            )
            // The 8 dp gap separates the 20 dp spinner from the renewing text.
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.forum_handshake_renewing))
        } else {
            Text(stringResource(R.string.forum_handshake_renew))
        }
    }
}
