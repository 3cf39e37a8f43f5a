/*
 * Renders a share button that hands the saved recording file to shareDownloadedFile with the given
 * context, then clears the pending state.
 */
package io.github.belnenor.app.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

/** Shares the saved recording, if any, and clears it. */
@Composable
fun mainScreenConnectedContentShareButton(
    recording: File?,
    context: Context,
    savedRecording: MutableState<File?>
) {
                                                // The state is cleared even when recording is null,
                                                // so each press ends the pending recording;
                                                // recording is passed apart from savedRecording and
                                                // may differ from its current value.
                                                TextButton(
                                                    onClick = {
                                                        recording?.let { shareDownloadedFile(context, it) }
                                                        savedRecording.value = null
                                                    },
                                                    content = RecordingSavedShareLabel
                                                )
                                            }
