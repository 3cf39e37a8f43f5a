/*
 * Renders the record_voice_saved string as plain Text for a slot that takes no scope.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val RecordingSavedTitle: @Composable() (() -> Unit) = @Composable { Text(stringResource(R.string.record_voice_saved)) }
