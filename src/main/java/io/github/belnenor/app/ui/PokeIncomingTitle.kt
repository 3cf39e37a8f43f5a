/*
 * Renders the incoming poke title as localized Text, callable from any composable context.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

@Composable
internal fun PokeIncomingTitle() { Text(stringResource(R.string.poke_incoming_title)) }
