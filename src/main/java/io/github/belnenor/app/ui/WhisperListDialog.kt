/*
 * Two Compose dialogs that only draw the lists they are given and report the user's choices
 * through callbacks; neither changes a list itself. Each keeps its own remembered UI state: the
 * typed name, whether a create sub-dialog is showing, and, in the manager, which list is being
 * edited. Setting that state composes a second AlertDialog while the first stays open. The caller
 * owns the lists, so changes made through onCreate, onRename, onDelete, onAddEntry or
 * onCreateAndAdd appear only when it recomposes with updated lists.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.whisper.WhisperList
import io.github.belnenor.protocol.WhisperTargetEntry

/**
 * Dialog for managing saved whisper lists: activate, rename or delete a list,
 * create a new one, and add group presets to an existing list.
 */
@Composable
fun WhisperListManagerDialog(
    lists: List<WhisperList>,
    onDismiss: () -> Unit,
    onActivate: (WhisperList) -> Unit,
    onCreate: (String) -> Unit,
    onRename: (WhisperList, String) -> Unit,
    onDelete: (WhisperList) -> Unit,
    groupPresets: List<WhisperTargetEntry> = emptyList(),
    onAddEntry: (WhisperList, WhisperTargetEntry) -> Unit = { _, _ -> },
) {
    // While non-null, this opens the edit dialog below for that list. Save, cancel, dismiss and
    // adding a preset each set it back to null.
    var editorTarget by remember { mutableStateOf<WhisperList?>(null) }
    // Nothing here resets this, so typed text is still there when the create dialog is closed and
    // opened again.
    var newListName by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }

    // This confirm slot confirms nothing. Its button only sets showCreate, and closing is left to
    // the dismiss button or onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    showCreate = true
                },
            ) { Text(stringResource(R.string.whisper_lists_new)) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text(stringResource(R.string.dialog_close)) }
        },
        title = {
            Text(stringResource(R.string.whisper_lists_title))
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
            ) {
                // With no lists, placeholder text is drawn in place of an empty LazyColumn.
                if (lists.isEmpty()) {
                    Text(
                        stringResource(R.string.whisper_lists_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    LazyColumn {
                        // Keying rows by id keeps each row's identity when lists are reordered or
                        // removed. LazyColumn rejects duplicate keys, so ids must be unique.
                        items(lists, key = { it.id }) { list ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                // Tapping the name activates the list. weight(1f) gives it the
                                // spare width, so the edit and delete icons stay at the row's end.
                                TextButton(
                                    onClick = { onActivate(list) },
                                    modifier = Modifier.weight(1f),
                                ) { Text(list.name) }
                                // Editing opens the nested dialog rather than calling onRename, so
                                // a rename happens only on Save.
                                IconButton(onClick = { editorTarget = list }) {
                                    Icon(Icons.Default.Edit, contentDescription = null)
                                }
                                // Delete calls onDelete at once. This dialog has no confirmation
                                // step.
                                IconButton(onClick = { onDelete(list) }) {
                                    Icon(Icons.Default.Delete, contentDescription = null)
                                }
                            }
                        }
                    }
                }
            }
        },
    )

    // This create dialog is shown on top of the manager, which remains open underneath.
    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val trimmed = newListName.trim()
                        if (trimmed.isNotEmpty()) {
                            // The callback receives the trimmed name, so "  Team  " arrives as
                            // "Team". An all-space name cannot reach this line because the button
                            // is disabled and the check is repeated here.
                            onCreate(trimmed)
                            showCreate = false
                        }
                    },
                    enabled = newListName.trim().isNotEmpty(),
                ) { Text(stringResource(R.string.dialog_ok)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showCreate = false },
                ) { Text(stringResource(R.string.dialog_cancel)) }
            },
            title = {
                Text(stringResource(R.string.whisper_lists_create_title))
            },
            text = {
                OutlinedTextField(
                    value = newListName,
                    onValueChange = { newListName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.whisper_lists_name_label)) },
                    singleLine = true,
                )
            },
        )
    }

    // remember is keyed on list.id, so opening the editor for a different list resets the field to
    // that list's current name.
    editorTarget?.let { list ->
        var name by remember(list.id) { mutableStateOf(list.name) }
        // Unlike the create dialog, Save is never disabled. A blank name just leaves this dialog
        // open without calling onRename.
        AlertDialog(
            onDismissRequest = { editorTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val t = name.trim()
                        if (t.isNotEmpty()) {
                            // The list passed is the one captured when editing began, paired with
                            // the trimmed new name. Clearing editorTarget then closes the editor.
                            onRename(list, t)
                            editorTarget = null
                        }
                    },
                ) { Text(stringResource(R.string.dialog_save)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { editorTarget = null },
                ) { Text(stringResource(R.string.dialog_cancel)) }
            },
            title = {
                Text(stringResource(R.string.whisper_lists_edit_title))
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.whisper_lists_name_label)) },
                        singleLine = true,
                    )
                    // Existing targets are shown read-only. A blank label falls back to the
                    // entry's kind name.
                    if (list.entries.isNotEmpty()) {
                        Text(
                            stringResource(R.string.whisper_lists_targets),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        list.entries.forEach { entry ->
                            Text(
                                entry.label.ifBlank { entry.kind.name },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // This section appears only when presets are supplied. The defaults, an empty
                    // list and a no-op onAddEntry, hide it and make it inert.
                    if (groupPresets.isNotEmpty()) {
                        Text(
                            stringResource(R.string.whisper_lists_add_group),
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Choosing a preset adds it and closes the editor in one step, so any
                        // unsaved text in the name field is dropped.
                        groupPresets.forEach { preset ->
                            TextButton(
                                onClick = { onAddEntry(list, preset); editorTarget = null },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(preset.label.ifBlank { preset.kind.name }) }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Picker for choosing which existing whisper list to add the target named
 * [targetLabel] to, or creating a new one.
 */
@Composable
fun AddToWhisperListDialog(
    lists: List<WhisperList>,
    targetLabel: String,
    onDismiss: () -> Unit,
    onPickList: (WhisperList) -> Unit,
    onCreateAndAdd: (String) -> Unit,
) {
    // This is the same create-name state as in the manager. It also survives reopening the create
    // dialog.
    var newListName by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }

    // Picking a list calls onPickList but does not close this dialog. Removing it from composition
    // is the caller's job.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    showCreate = true
                },
            ) { Text(stringResource(R.string.whisper_lists_new)) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text(stringResource(R.string.dialog_cancel)) }
        },
        title = {
            Text(stringResource(R.string.whisper_lists_add_target, targetLabel))
        },
        text = {
            Column {
                // With no lists, only the placeholder and the New button remain, so creating a
                // list is the only way forward.
                if (lists.isEmpty()) {
                    Text(stringResource(R.string.whisper_lists_empty))
                } else {
                    // The lists are drawn eagerly in a plain Column, with no lazy list or height
                    // cap as in the manager dialog.
                    lists.forEach { list ->
                        TextButton(
                            onClick = { onPickList(list) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(list.name)
                        }
                    }
                }
            }
        },
    )

    // This create dialog is layered over the picker, which stays open beneath it.
    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val trimmed = newListName.trim()
                        if (trimmed.isNotEmpty()) {
                            // The caller gets the trimmed name and must both create the list and
                            // add the target. Only the sub-dialog closes here, and the picker
                            // waits for the caller to dismiss it.
                            onCreateAndAdd(trimmed)
                            showCreate = false
                        }
                    },
                    enabled = newListName.trim().isNotEmpty(),
                ) { Text(stringResource(R.string.dialog_ok)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showCreate = false },
                ) { Text(stringResource(R.string.dialog_cancel)) }
            },
            title = {
                Text(stringResource(R.string.whisper_lists_create_title))
            },
            text = {
                OutlinedTextField(
                    value = newListName,
                    onValueChange = { newListName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.whisper_lists_name_label)) },
                    singleLine = true,
                )
            },
        )
    }
}
