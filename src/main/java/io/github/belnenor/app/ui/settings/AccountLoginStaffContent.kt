/*
 * Renders the staff tools part of an account screen inside the caller's Column. It shows a hint
 * line, then a StaffToolRow for each entry, pairing a label resource with a ForumStaffLinks
 * constant and a click handler that takes one argument. Every row except messages passes that
 * argument to InAppBrowser.open with the supplied Context. The messages row ignores the argument
 * and calls onOpenForumInbox, so the caller decides how the inbox is shown.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.belnenor.app.R
import io.github.belnenor.app.browser.InAppBrowser
import io.github.belnenor.app.protocol.ForumStaffLinks
import io.github.belnenor.app.settings.GreenTeaAccountState

@Composable
internal fun ColumnScope.AccountLoginStaffContent(
    account: GreenTeaAccountState,
    onOpenForumInbox: () -> Unit,
    context: Context
) {
    // A blank staffTitle, which includes whitespace-only text, falls back to the generic hint. Any
    // other title is formatted into the named hint string.
    Text(
        text = if (account.staffTitle.isBlank()) {
            stringResource(R.string.account_staff_hint)
        } else {
            stringResource(R.string.account_staff_hint_named, account.staffTitle)
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 6.dp)
    )
    // Each row builds its own lambda over the same context; rows appear in the order they are
    // called here.
    StaffToolRow(
        R.string.account_staff_admin,
        ForumStaffLinks.ADMIN,
        { InAppBrowser.open(context, it) }
    )
    StaffToolRow(
        R.string.account_staff_hosting,
        ForumStaffLinks.HOSTING,
        { InAppBrowser.open(context, it) }
    )
    StaffToolRow(
        R.string.account_staff_members,
        ForumStaffLinks.MEMBERS,
        { InAppBrowser.open(context, it) }
    )
    StaffToolRow(
        R.string.account_staff_forum,
        ForumStaffLinks.FORUM,
        { InAppBrowser.open(context, it) }
    )
    StaffToolRow(
        R.string.account_staff_requests,
        ForumStaffLinks.FEATURE_REQUESTS,
        { InAppBrowser.open(context, it) }
    )
    // Messages open the in-app forum inbox instead of the browser.
    StaffToolRow(
        R.string.account_staff_messages,
        ForumStaffLinks.MESSAGES,
        { onOpenForumInbox() }
    )
    // The status row comes after messages and goes back to the in-app browser like the earlier
    // rows.
    StaffToolRow(
        R.string.account_staff_status,
        ForumStaffLinks.STATUS,
        { InAppBrowser.open(context, it) }
    )
}
