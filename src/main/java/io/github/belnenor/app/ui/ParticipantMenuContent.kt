package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.belnenor.protocol.Ts3Participant

/**
 * The per-participant dropdown contents: a **Poke** action, a volume entry that toggles
 * the participant's expanded state, and a final **Details** action. Poke and Details
 * dismiss the menu after handing the participant to their callbacks.
 */
internal fun ParticipantMenuContent(
    key: String,
    volumePercent: Int,
    expandedKey: MutableState<String?>,
    menuOpenForKey: MutableState<String?>,
    participant: Ts3Participant,
    onPoke: (Ts3Participant) -> Unit,
    onClientContext: (Ts3Participant) -> Unit,
): @Composable ColumnScope.() -> Unit =
    {
        DropdownMenuItem(
            text = { Text("Poke") },
            onClick = { onPoke(participant); menuOpenForKey.value = null },
            leadingIcon = { Icon(Icons.Filled.Notifications, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Volume: $volumePercent%") },
            // Cached per participant key so the click handler survives recomposition.
            onClick = remember(key) {
                {
                    // The volume entry closes the dropdown before toggling, so the menu never
                    // stays open over the expanded volume control.
                    menuOpenForKey.value = null
                    // A single key is held, so only one participant is expanded at a time: tapping
                    // the same entry collapses it, tapping another's moves it there.
                    expandedKey.value = if (expandedKey.value == key) null else key
                }
            },
            leadingIcon = {
                Icon(
                    if (volumePercent == 0) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = null,
                )
            },
        )
        DropdownMenuItem(
            text = { Text("Details") },
            onClick = { onClientContext(participant); menuOpenForKey.value = null },
        )
    }
