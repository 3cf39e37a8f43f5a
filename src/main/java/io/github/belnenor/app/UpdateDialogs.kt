/*
 * Composes the app's modal dialogs from state and callbacks alone. The update dialog switches on
 * AppUpdateUiState, while the what's-new and crash prompts are single AlertDialogs. Release notes
 * from either source share one scrolling bullet list, and shared text and empty slots come from
 * MainActivityLambdas.
 */
package io.github.belnenor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.update.AppUpdateUiState
import io.github.belnenor.app.update.ReleaseNotes
import io.github.belnenor.app.update.WhatsNewUiState

/** MainActivity's dialogs for the update offer and its download, what's new, and pending crash reports. */
@Composable
internal fun AppUpdateDialog(state: AppUpdateUiState, onDownload: () -> Unit, onSkip: () -> Unit, onClose: () -> Unit) {
    // Available offers download or skip, with bullet items parsed from the changelog. Downloading
    // ignores dismiss requests and has an empty button slot. Every other state shows nothing.
    when (state) {
        is AppUpdateUiState.Available -> AlertDialog(
            onDismissRequest = onClose,
            confirmButton = { TextButton(onClick = onDownload) { Text(stringResource(R.string.update_download)) } },
            dismissButton = { TextButton(onClick = onSkip) { Text(stringResource(R.string.update_skip)) } },
            title = { Text(stringResource(R.string.update_available_title, state.info.versionName)) },
            text = { ReleaseItems(ReleaseNotes.itemsFromBody(state.info.changelog)) },
        )
        is AppUpdateUiState.Downloading -> AlertDialog(
            onDismissRequest = {},
            confirmButton = MainActivityLambdas.emptyContent,
            title = MainActivityLambdas.updateDownloadingTitle,
            text = {
                // An unknown length (-1) shows an indeterminate bar.
                if (state.totalBytes > 0) {
                    // The fraction of bytes received, e.g. 2,500,000 of 10,000,000 gives 0.25.
                    LinearProgressIndicator(
                        progress = { state.receivedBytes.toFloat() / state.totalBytes },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Also covers a total of zero, so a zero total is never divided by.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            },
        )
        else -> Unit
    }
}

/**
 * OK calls onConfirm, while back or a tap outside calls onDismiss, so the caller decides whether
 * the two mean the same.
 */
@Composable
internal fun WhatsNewDialog(state: WhatsNewUiState, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.dialog_ok)) } },
        title = { Text(stringResource(R.string.whats_new_title, state.version)) },
        text = { ReleaseItems(state.items) },
    )
}

/**
 * Send, discard and close are separate callbacks; leaving the dialog without choosing goes to
 * onClose.
 */
@Composable
internal fun CrashReportPrompt(onSend: () -> Unit, onDiscard: () -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onSend, content = MainActivityLambdas.crashReportSendLabel) },
        dismissButton = { TextButton(onClick = onDiscard, content = MainActivityLambdas.crashReportDiscardLabel) },
        title = MainActivityLambdas.crashReportPromptTitle,
        text = MainActivityLambdas.crashReportPromptMessage,
    )
}

@Composable
private fun ReleaseItems(items: List<String>) {
    // Scrolls so long notes fit inside the dialog; an empty list gives an empty column.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        items.forEach { Text("• $it") }
    }
}
