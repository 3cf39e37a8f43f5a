package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.service.TeamSpeakServiceState
import java.io.File

/** Picks up the service's last recording path and stores it if it points to an existing file. */
fun mainScreenConnectedContentRecording(
    state: TeamSpeakServiceState,
    savedRecording: MutableState<File?>
) {
            val path = state.lastRecordingPath
            // A null or blank path leaves the current value untouched.
            if (!path.isNullOrBlank()) {
                val file = File(path)
                // A missing file or a directory clears it.
                savedRecording.value = if (file.isFile) file else null
            }
        }
