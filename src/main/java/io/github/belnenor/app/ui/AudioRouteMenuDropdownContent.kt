/*
 * Builds the rows of an audio-route dropdown menu from an AudioRoutingState: one row per output
 * route, and when showInputs is true, also a disabled header, a divider, an inputs header, an
 * optional mic-conflict warning and one row per input route. The class implements a ColumnScope
 * composable function type, so it can be passed wherever such menu content is expected. Each route
 * row first closes the menu through the shared expanded state via setAudioRouteMenuExpanded, then
 * reports the chosen id to onRouteSelected or onInputSelected.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.audio.opus.AudioRoutingState

/**
 * The routing state and flags are read at each invocation, but they are fixed constructor values,
 * so showing new routes takes a new instance.
 */
@Suppress("PackageDirectoryMismatch", "SpellCheckingInspection", "FunctionName")
internal class AudioRouteMenuDropdownContent(
    private val showInputs: Boolean,
    private val routing: AudioRoutingState,
    private val onRouteSelected: (Int) -> Unit,
    private val expanded: MutableState<Boolean>,
    private val onInputSelected: (Int) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(menuScope: ColumnScope) {
        if (showInputs) {
            // Headers use an empty onClick and enabled = false, so they act as labels and cannot
            // close the menu.
            DropdownMenuItem(text = { inputsHeader() }, onClick = {}, enabled = false,)
        }
        for (option in routing.routes) {
            // Marks every route whose id equals selectedRouteId; if no id matches, no row shows a
            // check.
            val selected = option.id == routing.selectedRouteId
            // The click closes the menu before the callback runs, so it is closed even if
            // onRouteSelected throws.
            DropdownMenuItem(
                text = {
                    Text(
                        text = option.label,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                onClick = {
                                                    setAudioRouteMenuExpanded(expanded, false)
                                                    onRouteSelected(option.id)
                },
                leadingIcon = {
                    if (selected) {
                        Icon(imageVector = Icons.Outlined.Check, contentDescription = null,)
                    } else {
                        // The 24dp spacer matches the default Icon size, so labels in unchecked
                        // rows line up with the checked row.
                        Spacer(Modifier.size(24.dp))
                    }
                },
            )
        }
        if (showInputs) {
            HorizontalDivider()
            DropdownMenuItem(text = { inputDevicesHeader() }, onClick = {}, enabled = false,)
            // The warning row appears only while hasMicConflict is true and sits between the
            // inputs header and the input rows.
            if (routing.hasMicConflict) {
                DropdownMenuItem(text = { micConflictNotice() }, onClick = {}, enabled = false,)
            }
            for (option in routing.inputRoutes) {
                // Input rows use selectedInputId, which is kept apart from the output selection,
                // so one output and one input can be checked together.
                val selected = option.id == routing.selectedInputId
                DropdownMenuItem(
                    text = {
                        Text(
                            text = option.label,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    onClick = {
                                                            setAudioRouteMenuExpanded(expanded, false)
                                                            onInputSelected(option.id)
                    },
                    leadingIcon = {
                        if (selected) {
                            Icon(imageVector = Icons.Outlined.Check, contentDescription = null,)
                        } else {
                            Spacer(Modifier.size(24.dp))
                        }
                    },
                )
            }
        }
    }
}

/**
 * Writing the MutableState triggers recomposition of whatever reads it, which is how a row click
 * hides the menu.
 */
internal fun setAudioRouteMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Shows the audio_route_outputs string as the first header, drawn only when showInputs is true.
 */
@Composable
internal fun inputsHeader() = Text(stringResource(R.string.audio_route_outputs))

@Composable
internal fun inputDevicesHeader() = Text(stringResource(R.string.audio_route_inputs))

/**
 * Uses the theme's error colour so the conflict notice stands out from the plain headers.
 */
@Composable
internal fun micConflictNotice() = Text(stringResource(R.string.audio_route_mic_conflict), color = MaterialTheme.colorScheme.error)
