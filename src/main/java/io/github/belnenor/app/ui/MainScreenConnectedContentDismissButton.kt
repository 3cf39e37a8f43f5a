/*
 * Renders a text button that drops the pending recording by nulling the shared state; the file on
 * disk is not deleted.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

/** Clears the saved recording without sharing it. */
@Composable
fun mainScreenConnectedContentDismissButton(savedRecording: MutableState<File?>) {
                                                // This writes the same null the share button writes
                                                // after sharing.
                                                TextButton(
                                                    onClick = { savedRecording.value = null },
                                                    content = RecordingSavedCancelLabel
                                                )
                                            }
