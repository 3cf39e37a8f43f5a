package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.video.RemoteVideoStream
import kotlinx.coroutines.CoroutineScope

// Closes the remote video picker once no incoming streams are left
private suspend fun CoroutineScope.connectedContentCloseRemoteVideoPicker(
        incomingRemoteStreams: List<RemoteVideoStream>,
        showRemoteVideoPicker: MutableState<Boolean>,
    ) {
    // A non-empty list leaves the flag as it is, so this never opens the picker.
    if (incomingRemoteStreams.isEmpty()) {
        showRemoteVideoPicker.value = false
    }
}
