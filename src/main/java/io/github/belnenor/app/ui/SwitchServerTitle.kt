/*
 * Renders the switch-server title as localized Text, callable from any composable context.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

@Composable
internal fun SwitchServerTitle() { Text(stringResource(R.string.switch_server_title)) }
