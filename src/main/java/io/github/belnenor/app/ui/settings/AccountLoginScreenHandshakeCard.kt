/*
 * Renders a handshake warning card with a message from string resources, an optional error line
 * and a full-width renew button. The card holds no state of its own: the error text and the
 * renewing flag come in through the constructor, so the caller must build a new instance for the
 * card to show changed values. While renewing, the button is disabled and
 * AccountLoginScreenRenewLabel shows a spinner.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal class AccountLoginScreenHandshakeCard(
    private val handshakeRenewError: String?,
    private val handshakeRenewing: Boolean,
    private val onClearHandshakeRenewError: () -> Unit,
    private val onRenewHandshake: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                stringResource(R.string.forum_handshake_stale),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            // A null error skips both the 8 dp spacer and the error text, so the card only grows
            // when an error is present.
            handshakeRenewError?.let { error ->
                Spacer(Modifier.height(8.dp))
                Text(
                    error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(10.dp))
            // The old error is cleared before renewal starts. A disabled button ignores clicks, so
            // taps while renewing cannot start a second renewal.
            Button(
                onClick = { onClearHandshakeRenewError(); onRenewHandshake() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !handshakeRenewing,
                shape = RoundedCornerShape(14.dp),
            ) {
                // The label is built and invoked at once, and the button's RowScope receiver is
                // passed in as its argument.
                AccountLoginScreenRenewLabel(handshakeRenewing)(this)
            }
        }
    }
}
