/*
 * Shows a dialog listing the favourite contacts, a divider, then the server participants that are
 * not yet favourites, and each row calls back to add or remove. A participant counts as a
 * favourite when its unique id matches ignoring case. The dialog holds no state of its own, so a
 * row moves between sections only after the caller passes updated lists.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.settings.FavoriteContact
import io.github.belnenor.protocol.Ts3Participant

/**
 * The favourite contacts (filled star: remove), then the other clients of the server that have a
 * unique id (outlined star: add).
 */
@Composable
internal fun FavoriteContactsDialog(
    favoriteContacts: List<FavoriteContact>,
    participants: List<Ts3Participant>,
    onAddFavoriteContact: (String, String) -> Unit,
    onRemoveFavoriteContact: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Participants with a blank id are left out, and an id that differs from a favourite's only in
    // letter case still counts as that favourite.
    val others = participants.filter { p ->
        p.uniqueIdentifier.isNotBlank() && favoriteContacts.none { it.uniqueId.equals(p.uniqueIdentifier, ignoreCase = true) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.contacts_favorites_title)) },
        text = {
            LazyColumn {
                items(favoriteContacts.size) { index ->
                    val contact = favoriteContacts[index]
                    // Removing passes only the unique id, so it does not depend on the shown name.
                    FavoriteContactRow(contact.displayName, true) { onRemoveFavoriteContact(contact.uniqueId) }
                }
                // The divider appears only when both sections have rows, so an empty section
                // leaves no stray line.
                if (favoriteContacts.isNotEmpty() && others.isNotEmpty()) item { HorizontalDivider() }
                items(others.size) { index ->
                    val participant = others[index]
                    // The row shows displayName, but adding stores nickname, so the saved name can
                    // differ from the label tapped.
                    FavoriteContactRow(participant.displayName, false) { onAddFavoriteContact(participant.uniqueIdentifier, participant.nickname) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}

/** A tap on the row adds or removes the contact. */
@Composable
private fun FavoriteContactRow(name: String, favorite: Boolean, onToggle: () -> Unit) {
    // clickable comes before padding, so the 12 dp padding is also tappable.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 pushes the star to the row's end.
        Text(name, Modifier.weight(1f))
        Icon(if (favorite) Icons.Filled.Star else Icons.Outlined.StarOutline, contentDescription = null)
    }
}
