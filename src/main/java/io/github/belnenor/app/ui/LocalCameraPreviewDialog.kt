/*
 * Composable pieces for an outgoing camera or screen broadcast: a mirrored WebRTC preview of a
 * VideoTrack, a stop chip, two full-width "live" bars, and a dialog for choosing camera quality
 * and bitrate. None of them hold broadcast state. They draw the values they are given (a track,
 * CameraBroadcastControls, ids) and report taps through callbacks, so the caller owns the state
 * and must pass updated values back before a change shows. The preview keeps the track it is
 * attached to in the renderer's tag. Each update can then detach a replaced track before attaching
 * the new one, and disposal can detach and release the renderer.
 */
package io.github.belnenor.app.ui

import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import io.github.belnenor.app.R
import io.github.belnenor.app.video.CameraBitrate
import io.github.belnenor.app.video.CameraBroadcastControls
import io.github.belnenor.app.video.CameraQuality
import io.github.belnenor.app.video.VideoRtcRuntime
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Local WebRTC camera preview of the outgoing [track], mirrored.
 */
@Composable
fun WebcamLocalPreview(
    track: VideoTrack?,
    modifier: Modifier = Modifier,
) {
    // With a null track nothing is composed. If a renderer was shown before, it leaves composition
    // here and its onRelease below runs.
    if (track == null) return
    // Remembered, so every recomposition reuses the same EGL object. It may be null, in which case
    // init is skipped in the factory.
    val eglBase = remember { VideoRtcRuntime.eglBase() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory builds the renderer once per view. Update runs after creation and again on
        // recomposition, using the current track each time.
        AndroidView(
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    // Initializes rendering on the shared EGL context with no renderer events
                    // observer.
                    eglBase?.let { init(it.eglBaseContext, null) }
                    // Aspect fill crops the frame to cover the 180dp box instead of letterboxing.
                    // Mirroring is a setting of this renderer's drawing only and is not applied to
                    // the track.
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                    setEnableHardwareScaler(true)
                    setMirror(true)
                }
            },
            modifier = Modifier.matchParentSize(),
            update = { renderer ->
                (renderer.tag as? VideoTrack)?.let {
                    // The tag holds the track this renderer was last attached to. A different
                    // track is detached first so the renderer is not fed by both. The call is
                    // wrapped so an exception from the old track does not stop the new one from
                    // being attached.
                    if (it != track) runCatching { it.removeSink(renderer) }
                }
                track.addSink(renderer)
                renderer.tag = track
            },
            onRelease = { renderer ->
                (renderer.tag as? VideoTrack)?.let {
                    // Detaches from whatever track the tag records, then releases the renderer.
                    // Each step is wrapped separately so a failing removeSink still lets release
                    // run.
                    runCatching { it.removeSink(renderer) }
                }
                runCatching { renderer.release() }
            },
        )
    }
}

/**
 * Compact webcam indicator chip; tapping it stops the webcam.
 */
@Composable
fun WebcamStatusChip(
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Lets the click lambda always call the most recent onStop passed in, even if the caller
    // supplies a new lambda on recomposition.
    val stop by rememberUpdatedState(onStop)
    // One label serves two purposes: the accessibility click label of the whole chip and the
    // description of the close icon.
    val stopLabel = stringResource(R.string.webcam_stop)
    val chipShape = RoundedCornerShape(20.dp)
    // The whole surface is the button. indication = null gives no ripple on tap, and zIndex 20
    // draws it above lower-z siblings in the same parent. The size stays between 96–140dp wide and
    // 44–52dp tall.
    Surface(
        modifier = modifier
            .wrapContentSize()
            .widthIn(min = 96.dp, max = 140.dp)
            .heightIn(min = 44.dp, max = 52.dp)
            .zIndex(20f)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = stopLabel,
                role = Role.Button,
                onClick = { stop() },
            ),
        shape = chipShape,
        color = MaterialTheme.colorScheme.errorContainer,
        tonalElevation = 3.dp,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                Icons.Filled.Videocam,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
            // A weight with fill = false lets the label shrink and ellipsize only when space runs
            // short, which keeps both icons at full size.
            Text(
                text = stringResource(R.string.webcam_chip_label),
                modifier = Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                Icons.Filled.Close,
                contentDescription = stopLabel,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}

/**
 * Full-width bar shown while the screen is being sent, with a title, a hint and a stop button
 * wired straight to onStop. It reuses the webcam stop string for its button.
 */
@Composable
fun ScreenShareLiveBar(
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Filled.Videocam,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
            // The weighted column takes the width the icon and button leave, which keeps the
            // button at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.notification_sending_screen),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                // The hint is the same colour at 0.82 alpha, so it reads as secondary to the
                // title.
                Text(
                    text = stringResource(R.string.notification_sending_screen_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.82f),
                )
            }
            Button(
                onClick = onStop,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Text(stringResource(R.string.webcam_stop))
            }
        }
    }
}

/**
 * Full-width "webcam is live" bar with the camera controls and a stop button.
 */
@Composable
fun WebcamLiveBar(
    controls: CameraBroadcastControls,
    onSwitchCamera: () -> Unit,
    onToggleTorch: () -> Unit,
    onOpenQuality: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The quality and bitrate labels are only displayed when the capture size is unknown. They are
    // still resolved on every composition.
    val qualityLabel = cameraQualityLabel(controls.qualityId)
    val bitrateLabel = cameraBitrateLabel(controls.bitrateId)
    // Chooses the summary text. With a capture of 1280 by 720 and maxKbps 2500 it gives "1280×720
    // · 2500 kbps". With maxKbps 0 the result is just "1280×720". If either dimension is 0 or
    // negative, it falls back to the quality label and bitrate label joined by " · ".
    val capturePart = if (controls.captureWidth > 0 && controls.captureHeight > 0) {
        buildString {
            append(controls.captureWidth).append("×").append(controls.captureHeight)
            if (controls.maxKbps > 0) append(" · ").append(controls.maxKbps).append(" kbps")
        }
    } else {
        "$qualityLabel · $bitrateLabel"
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The status column takes the width left over after the controls row, and ellipsizes
            // both lines to one line each.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.webcam_running),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = capturePart,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.82f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The controls row scrolls horizontally, so on narrow screens its buttons can be
            // reached by scrolling instead of being squeezed.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip is always shown as selected and repeats the capture summary. Tapping it
                // opens the quality dialog, just like the camera icon button below.
                @Suppress("DEPRECATION")
                FilterChip(
                    selected = true,
                    onClick = onOpenQuality,
                    label = { Text(text = capturePart, maxLines = 1, softWrap = false) },
                )
                // The switch button appears only when controls.canSwitch is true.
                if (controls.canSwitch) {
                    IconButton(onClick = onSwitchCamera) {
                        Icon(
                            Icons.Filled.Cameraswitch,
                            contentDescription = stringResource(R.string.webcam_switch_camera),
                        )
                    }
                }
                // The torch button appears only when torchSupported is true. Its icon shows
                // torchOn; the toggle itself is left to onToggleTorch.
                if (controls.torchSupported) {
                    IconButton(onClick = onToggleTorch) {
                        Icon(
                            if (controls.torchOn) Icons.Filled.FlashOn else Icons.Filled.FlashOff,
                            contentDescription = stringResource(R.string.webcam_torch),
                        )
                    }
                }
                IconButton(onClick = onOpenQuality) {
                    Icon(
                        Icons.Filled.PhotoCamera,
                        contentDescription = stringResource(R.string.webcam_quality),
                    )
                }
                // Stop comes last in the scrolling row and calls onStop directly, with no
                // confirmation.
                Button(
                    onClick = onStop,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) {
                    Text(stringResource(R.string.webcam_stop))
                }
            }
        }
    }
}

/**
 * Stateless picker: highlighting comes only from qualityId and bitrateId, so a tapped chip appears
 * selected only once the caller passes the new id back. Dismissing the dialog and pressing OK both
 * call onDismiss. Choices are reported as soon as a chip is tapped rather than on confirm.
 */
@Composable
fun WebcamQualityDialog(
    qualityId: String,
    bitrateId: String,
    onDismiss: () -> Unit,
    onQuality: (String) -> Unit,
    onBitrate: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) }
        },
        title = { Text(stringResource(R.string.webcam_quality)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = stringResource(R.string.webcam_quality_resolution),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Horizontal scrolling lets every option chip stay on one line inside the dialog's
                // width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Builds one chip per CameraQuality entry, in declaration order. A chip is
                    // selected when its id equals qualityId, so an id matching no entry leaves
                    // every chip unselected.
                    CameraQuality.entries.forEach { q ->
                        val selected = q.id == qualityId
                        @Suppress("DEPRECATION")
                        FilterChip(
                            selected = selected,
                            onClick = { onQuality(q.id) },
                            label = {
                                Text(
                                    text = cameraQualityLabel(q.id),
                                    maxLines = 1,
                                    softWrap = false,
                                )
                            },
                        )
                    }
                }
                Text(
                    text = stringResource(R.string.webcam_quality_bitrate),
                    style = MaterialTheme.typography.labelLarge,
                )
                // This row uses the same scrolling layout as the resolution row, but for bitrate
                // options.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Builds one chip per CameraBitrate entry. Selection is matched against
                    // bitrateId the same way as quality, and a tap reports the entry's id through
                    // onBitrate.
                    CameraBitrate.entries.forEach { b ->
                        val selected = b.id == bitrateId
                        @Suppress("DEPRECATION")
                        FilterChip(
                            selected = selected,
                            onClick = { onBitrate(b.id) },
                            label = {
                                Text(
                                    text = cameraBitrateLabel(b.id),
                                    maxLines = 1,
                                    softWrap = false,
                                )
                            },
                        )
                    }
                }
            }
        },
    )
}
