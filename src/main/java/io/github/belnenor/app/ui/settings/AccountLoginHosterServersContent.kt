/*
 * Renders the hoster part of the account card: an optional error line, one row per hoster server
 * with dividers between them, and a button that opens a fixed hosting page in the in-app browser.
 * For each server it works out busy and control flags and wraps the start, stop and restart
 * callbacks so that the shared error is cleared first, then hands everything to HosterServerRow.
 * The error, busy set and callbacks come from the caller, and this code only reads them.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.browser.InAppBrowser
import io.github.belnenor.app.protocol.HosterServer
import io.github.belnenor.app.settings.GreenTeaAccountState

/**
 * Account card content listing the hoster servers with their control actions.
 */
@Composable
internal fun ColumnScope.AccountLoginHosterServersContent(
    hosterControlError: String?,
    hosterServers: List<HosterServer>,
    hosterBusyIds: Set<String>,
    account: GreenTeaAccountState,
    onConnectHosterServer: (String, Int) -> Unit,
    onClearHosterControlError: () -> Unit,
    onStartHosterServer: (HosterServer) -> Unit,
    onStopHosterServer: (HosterServer) -> Unit,
    onRestartHosterServer: (HosterServer) -> Unit,
    context: Context
) {
    // The error line shows only while the caller passes a non-null message, so clearing it through
    // onClearHosterControlError removes it on the next recomposition.
    if (hosterControlError != null) {
        Text(
            text = hosterControlError,
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Dividers go only between rows, so three servers get two dividers. An empty list draws no
    // rows but still shows the rent button.
    hosterServers.forEachIndexed { index, server ->
        if (index > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )
        }

        // Busy state is looked up by controlKey, so the caller must add and remove that same key
        // while an action runs.
        val busy = hosterBusyIds.contains(server.controlKey)
        // Staff accounts get controls even when the server's own canControl flag is false.
        val canControl = server.canControl || account.staff

        // Each control action clears the previous error before running
        val onStart = remember(onClearHosterControlError, onStartHosterServer, server) {
            {
                onClearHosterControlError()
                onStartHosterServer(server)
            }
        }

        val onStop = remember(onClearHosterControlError, onStopHosterServer, server) {
            {
                onClearHosterControlError()
                onStopHosterServer(server)
            }
        }

        val onRestart = remember(onClearHosterControlError, onRestartHosterServer, server) {
            {
                onClearHosterControlError()
                onRestartHosterServer(server)
            }
        }

        // Connect is passed through unwrapped, so connecting does not clear the error.
        HosterServerRow(
            server,
            busy,
            canControl,
            onConnectHosterServer,
            onStart,
            onStop,
            onRestart,
            { url -> InAppBrowser.open(context, url) }
        )
    }

    Spacer(modifier = Modifier.height(8.dp))

    OutlinedButton(
        onClick = { InAppBrowser.open(context, "https://server-rental.example/hosting") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    ) {
        Text(
            text = "Dein eigener Server — jetzt mieten",
            fontWeight = FontWeight.SemiBold
        )
    }
}
