/*
 * Drives ConnectedVideoBars in a Robolectric activity with plain Compose state and recording
 * lambdas in place of the service. The webcam request opens the info dialog, and continuing runs
 * the start lambda. That lambda sets the broadcast kind to CAMERA, which brings up the running
 * bar, and the bar's stop button runs the stop lambda, which clears it again.
 */
package io.github.belnenor.app.ui

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.video.VideoBroadcastKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The webcam's way from the action bar button through the info dialog to its live bar. */
@RunWith(RobolectricTestRunner::class)
class VideoBarsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun webcamStartsAfterTheInfoDialogAndStopsFromItsBar() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Held in mutableStateOf so that each copy the lambdas assign recomposes the bars with the
        // new broadcast kind.
        var state by mutableStateOf(TeamSpeakServiceState())
        val calls = mutableListOf<String>()
        val video = ConnectedVideoState()
        // Each lambda logs its name and then changes the state, so the final assertion sees both
        // the order and the count of calls.
        val start = { calls += "start"; state = state.copy(videoBroadcastKind = VideoBroadcastKind.CAMERA) }
        val stop = { calls += "stop"; state = state.copy(videoBroadcastKind = null) }
        compose.setContent { ConnectedVideoBars(state, video, { _, _ -> }, start, stop, {}, {}, {}, {}, {}, {}, {}) }

        // Called with the state before any broadcast, so the bars show the info dialog that the
        // next click continues.
        video.onWebcam(state, stop)
        compose.onNodeWithText(compose.activity.getString(R.string.webcam_info_continue)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.webcam_running)).assertExists()
        compose.onNodeWithText(compose.activity.getString(R.string.webcam_stop)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.webcam_running)).assertDoesNotExist()
        // A second start or stop from the dialog or the bar would add an entry and fail here.
        assertEquals(listOf("start", "stop"), calls)
    }
}
