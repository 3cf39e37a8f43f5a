/*
 * Shows a dialog of server details. It prefers the fetched detail object and falls back field by
 * field to the session snapshot, the connection quality state and the host passed in. While
 * loading with no detail yet, it shows only a spinner. Otherwise each value is resolved, formatted
 * and drawn as a label-over-value row in a scroll column capped in height. Blank strings and nulls
 * show as a dash, and both the close button and an outside dismiss call the same callback.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.service.ConnectionQualityState
import io.github.belnenor.app.service.ServerDetailInfo
import io.github.belnenor.protocol.SessionSnapshot
import java.util.Locale

@Composable
fun ServerInfoDialog(
    detail: ServerDetailInfo?,
    loading: Boolean,
    fallbackSnapshot: SessionSnapshot,
    fallbackQuality: ConnectionQualityState,
    fallbackHost: String,
    onDismiss: () -> Unit
) {
    // The title is the detail name if it is non-blank, then the snapshot server name, then the
    // generic localized title.
    val title = detail?.name?.takeIf { it.isNotBlank() }
        ?: fallbackSnapshot.serverName.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.server_info_title)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cd_close)) } },
        title = { Text(title) },
        text = {
            if (loading && detail == null) {
                // The spinner appears only when nothing has been fetched yet, so a detail already
                // on hand stays visible while a later load runs.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(Modifier.padding(vertical = 8.dp))
                }
            } else {
                // Each value comes from the detail when present, and detail strings count as
                // missing when blank, so an empty field still falls back to the snapshot.
                val host = detail?.host?.takeIf { it.isNotBlank() } ?: fallbackHost
                val uptime = detail?.uptimeSeconds ?: fallbackSnapshot.serverUptimeSeconds
                // Without detail, the online count is the larger of the participant list size and
                // the reported client count, so 3 participants and a reported 2 give 3.
                val online = detail?.slotsOnline
                    ?: maxOf(fallbackSnapshot.participants.size, fallbackSnapshot.serverClientsOnline)
                val max = detail?.slotsMax ?: fallbackSnapshot.serverMaxClients
                val ping = detail?.pingMs ?: fallbackQuality.pingMs
                val packetLoss = detail?.packetLossPercent ?: fallbackQuality.packetLossPercent
                val codec = detail?.codec?.takeIf { it.isNotBlank() } ?: fallbackSnapshot.serverCodec
                val region = detail?.region?.takeIf { it.isNotBlank() } ?: fallbackSnapshot.serverRegion
                val security = detail?.securityLevel ?: fallbackSnapshot.serverSecurityLevel
                val platform = detail?.platform?.takeIf { it.isNotBlank() } ?: fallbackSnapshot.serverPlatform
                val version = detail?.version?.takeIf { it.isNotBlank() } ?: fallbackSnapshot.serverVersion

                // The 420dp cap plus vertical scroll keeps the rows inside the dialog even when
                // there are many of them or the text is large.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    InfoLine(stringResource(R.string.server_info_host), host.ifBlank { "—" })
                    InfoLine(stringResource(R.string.server_info_uptime), formatUptime(uptime))
                    // A max of zero or less drops the denominator, so 5 online with max 0 shows
                    // "5" instead of "5 / 0".
                    InfoLine(
                        stringResource(R.string.server_info_slots),
                        if (max > 0) "$online / $max" else online.toString()
                    )
                    // A null ping shows a dash; otherwise the number is placed into the localized
                    // ping string.
                    InfoLine(
                        stringResource(R.string.server_info_ping),
                        ping?.let { stringResource(R.string.server_info_ping_value, it) } ?: "—"
                    )
                    InfoLine(
                        stringResource(R.string.server_info_packet_loss),
                        packetLoss?.let {
                            stringResource(R.string.server_info_packet_loss_value, formatPercent(it))
                        } ?: "—"
                    )
                    InfoLine(stringResource(R.string.server_info_codec), codec.ifBlank { "—" })
                    InfoLine(stringResource(R.string.server_info_region), region.ifBlank { "—" })
                    InfoLine(
                        stringResource(R.string.server_info_security_level),
                        security?.toString() ?: "—"
                    )
                    InfoLine(
                        stringResource(R.string.client_info_platform),
                        platform.ifBlank { "—" }
                    )
                    InfoLine(
                        stringResource(R.string.client_info_version),
                        version.ifBlank { "—" }
                    )
                }
            }
        }
    )
}

/**
 * Null or negative input gives a dash; leftover seconds are dropped and leading zero units are
 * skipped, so 90061 gives "1d 1h 1m", 3660 gives "1h 1m" and 59 gives "0m".
 */
private fun formatUptime(seconds: Long?): String {
    if (seconds == null || seconds < 0L) return "—"
    val d = seconds / 86_400
    val h = (seconds % 86_400) / 3_600
    // Taking the remainder by 3600 is enough here because a day is a whole number of hours.
    val m = (seconds % 3_600) / 60
    return when {
        d > 0 -> "${d}d ${h}h ${m}m"
        h > 0 -> "${h}h ${m}m"
        else -> "${m}m"
    }
}

/**
 * The value is clamped to 0..100 and printed with one decimal under the US locale, so the
 * separator is always a period; 150 gives "100.0" and 12.34 gives "12.3".
 */
private fun formatPercent(value: Float): String =
    String.format(Locale.US, "%.1f", value.coerceIn(0f, 100f))

/**
 * Stacks a small muted label above its value in body text, 2dp apart.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
