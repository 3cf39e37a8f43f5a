/*
 * Renders a text button that puts the connection log on the clipboard, confirms with a short toast
 * and then hides the log dialog by writing false to the shared dialog state.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import io.github.belnenor.app.R

// Copies the connection log to the clipboard and closes the log dialog.
@Composable
internal fun CopyLogButton(
    logText: String,
    clipboard: ClipboardManager,
    context: Context,
    showConnectionLogDialog: MutableState<Boolean>,
) {
    // The button is disabled for a blank log, and the click handler checks again, so a
    // whitespace-only log never reaches the clipboard, yet the dialog still closes.
    TextButton(
        onClick = {
            if (logText.isNotBlank()) {
                clipboard.setText(AnnotatedString(logText))
                // The string comes from context.getString because onClick is not a composable
                // scope.
                Toast.makeText(context, context.getString(R.string.settings_log_copied), Toast.LENGTH_SHORT).show()
            }
            showConnectionLogDialog.value = false
        },
        enabled = logText.isNotBlank(),
    ) { Text(stringResource(R.string.settings_log_copy_button)) }
}
