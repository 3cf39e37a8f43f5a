package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

/**
 * This shares R.string.cancel with CameraPreviewCancelLabel, so editing the string changes both.
 */
internal val RecordingSavedCancelLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.cancel)) }
