/*
 * Shows a whisper target preset as its label text, stretched across the full width that the
 * enclosing row allows.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.belnenor.protocol.WhisperTargetEntry

/**
 * The RowScope receiver means this can only be called from inside a Row's content lambda.
 */
@Composable
internal fun RowScope.WhisperListManagerDialogPresetLabel(preset: WhisperTargetEntry) {
    Text(preset.label, modifier = Modifier.fillMaxWidth())
}
