package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.io.File

/** Shows the recording's file name, or nothing when there is no recording. */
@Composable
fun mainScreenConnectedContentRecordingName(recording: File?) {
                                                // A null recording renders an empty string rather
                                                // than removing the Text.
                                                Text(recording?.name.orEmpty())
                                            }
