/*
 * Renders the account card body for a staff account with no hoster servers: a hint text from
 * string resources, a button that hands taps straight to the caller's refresh callback, and the
 * same rent button that opens a fixed hosting page in the in-app browser. It holds no state of its
 * own.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.browser.InAppBrowser

/**
 * Account card content shown when a staff account has no hoster servers.
 */
@Composable
internal fun ColumnScope.AccountLoginHosterStaffEmptyContent(
    onRefreshHosterServers: () -> Unit,
    context: Context
) {
    Text(
        text = stringResource(R.string.account_hoster_staff_empty),
        modifier = Modifier.padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // onClick is the refresh callback itself, so each tap calls it directly, and nothing here
    // disables the button while a refresh runs.
    OutlinedButton(
        onClick = onRefreshHosterServers,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    ) {
        Text(
            text = "staff nochmal anfragen",
            fontWeight = FontWeight.SemiBold
        )
    }
    // The spacer separates the two buttons. The rent button below matches the one under the server
    // list and opens the page with the supplied context.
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
