/*
 * Draws the WebRTC remote-video UI in Compose: an overlay that plays one VideoTrack under a title
 * bar of buttons, plus an inline bar and a dialog that list the streams available to watch. The
 * overlay wraps a SurfaceViewRenderer in an AndroidView and stores the attached track in the
 * view's tag, so the update and release callbacks know which sink to detach. The bar and the
 * dialog both build each entry with RemoteVideoStreamRow and send the chosen stream's broadcastId
 * back through onWatch. The row whose broadcastId equals watchingBroadcastId is marked as watching
 * and cannot be clicked. Nicknames go through remoteVideoNickname, which uses a generic label when
 * the lookup is blank.
 */
package io.github.belnenor.app.ui

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.belnenor.app.R
import io.github.belnenor.app.video.RemoteVideoStream
import io.github.belnenor.app.video.VideoRtcRuntime
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun RemoteVideoOverlay(
    title: String,
    track: VideoTrack?,
    onClose: () -> Unit,
    fullscreen: Boolean = false,
    onFullscreenClick: () -> Unit = {},
    onSecondaryClick: () -> Unit = {},
    showSecondary: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is the base in both branches: fullscreen fills all available space,
    // otherwise the overlay takes full width at a fixed 260dp height.
    val heightMod = if (fullscreen) {
        modifier.fillMaxSize()
    } else {
        modifier
            .fillMaxWidth()
            .height(260.dp)
    }
    // Children are stacked in order, so the title Row declared after the video or waiting text is
    // drawn on top of it.
    Box(
        modifier = heightMod
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart
    ) {
        if (track != null) {
            // remember keeps the same EGL base across recompositions; the result may be null,
            // which the renderer setup below checks for.
            val eglBase = remember { VideoRtcRuntime.eglBase() }
            // factory builds the renderer once, update runs again whenever recomposition supplies
            // a new track, and onRelease runs when the view leaves composition.
            AndroidView(
                factory = { context ->
                    SurfaceViewRenderer(context).apply {
                        layoutParams =
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        // With no EGL base the renderer is not initialised, but update still
                        // attaches the track to it as a sink.
                        eglBase?.let { egl ->
                            init(egl.eglBaseContext, null)
                        }
                        // Aspect-fit keeps the whole frame visible and letterboxes it inside the
                        // 260dp box or the fullscreen area.
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                        setEnableHardwareScaler(true)
                    }
                },
                modifier = Modifier.matchParentSize(),
                update = { view ->
                    // The view's tag holds the track currently attached as sink.
                    val previous = view.tag as? VideoTrack
                    if (previous != null && previous != track) {
                        // Detaching the old track first stops two tracks from feeding one renderer
                        // after a switch; runCatching swallows any exception so the new track is
                        // still attached.
                        runCatching { previous.removeSink(view) }
                    }
                    track.addSink(view)
                    view.tag = track
                },
                onRelease = { view ->
                    val bound = view.tag as? VideoTrack
                    if (bound != null) {
                        // Each teardown step is wrapped separately, so a failing removeSink does
                        // not skip view.release().
                        runCatching { bound.removeSink(view) }
                    }
                    runCatching { view.release() }
                }
            )
        } else {
            // Shown whenever no track has been supplied yet, in the same box the video would fill.
            Text(
                text = stringResource(R.string.watch_video_waiting),
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The row is pinned to the top edge and spans the full width, so the buttons sit over the
        // video's top-right corner.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the title all width left after the buttons, so a long title wraps
            // to two lines and then ellipsizes instead of pushing the buttons off screen.
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(start = 4.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // showSecondary defaults to true, so callers must pass false to hide this button.
            if (showSecondary) {
                IconButton(onClick = onSecondaryClick) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ScreenShare,
                        contentDescription = stringResource(R.string.video_share_screen_here)
                    )
                }
            }
            // Icon and description follow the fullscreen flag, but this composable never changes
            // that flag itself; the caller must flip it in onFullscreenClick.
            IconButton(onClick = onFullscreenClick) {
                Icon(
                    if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    contentDescription =
                        stringResource(
                            if (fullscreen) {
                                R.string.video_exit_fullscreen
                            } else {
                                R.string.video_fullscreen
                            }
                        )
                )
            }
            IconButton(onClick = onClose) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.video_stop_watch)
                )
            }
        }
    }
}

/**
 * Inline banner that announces live streams and/or an error message and lets the user start
 * watching one.
 */
@Composable
fun IncomingRemoteVideoBar(
    streams: List<RemoteVideoStream>,
    nicknameFor: (Int) -> String,
    watchingBroadcastId: Int,
    onWatch: (Int) -> Unit,
    errorMessage: String? = null,
    modifier: Modifier = Modifier
) {
    // Nothing is drawn when there are no streams and the error is null, empty or whitespace only.
    if (streams.isEmpty() && errorMessage.isNullOrBlank()) {
        return
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.tertiaryContainer
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (streams.isNotEmpty()) {
                // The count is both the plural quantity and the format argument; for example 3
                // streams picks the matching plural form and inserts 3.
                Text(
                    text =
                        pluralStringResource(
                            R.plurals.remote_video_live_count,
                            streams.size,
                            streams.size
                        ),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = stringResource(R.string.remote_video_pick_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.85f)
                )
            }
            // The error can appear alone: an empty stream list with a non-blank message shows just
            // this text.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
            streams.forEach { stream ->
                val nickname = remoteVideoNickname(stream.sourceClientId, nicknameFor)
                // If watchingBroadcastId matches no stream, no row is marked as watching and every
                // row stays clickable.
                val watching = watchingBroadcastId == stream.broadcastId
                RemoteVideoStreamRow(
                    stream = stream,
                    nickname = nickname,
                    watching = watching,
                    onWatch = { onWatch(stream.broadcastId) },
                    compact = true
                )
            }
        }
    }
}

/**
 * Modal version of the stream list; it closes itself after a pick.
 */
@Composable
fun RemoteVideoPickerDialog(
    streams: List<RemoteVideoStream>,
    nicknameFor: (Int) -> String,
    watchingBroadcastId: Int,
    onWatch: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // The only button dismisses without choosing. The content column is capped at 420dp and
    // scrolls, so long lists do not grow the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.conn_dialog_cancel))
            }
        },
        title = { Text(stringResource(R.string.remote_video_picker_title)) },
        text = {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = stringResource(R.string.remote_video_pick_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                streams.forEach { stream ->
                    val nickname = remoteVideoNickname(stream.sourceClientId, nicknameFor)
                    val watching = watchingBroadcastId == stream.broadcastId
                    // onWatch runs before onDismiss, so the selection reaches the caller before
                    // the dialog is closed; compact false gives the rows more vertical padding
                    // than in the bar.
                    RemoteVideoStreamRow(
                        stream = stream,
                        nickname = nickname,
                        watching = watching,
                        onWatch = {
                            onWatch(stream.broadcastId)
                            onDismiss()
                        },
                        compact = false
                    )
                }
            }
        }
    )
}

/**
 * One selectable stream entry: a type icon, a label naming the sender, and a Watch button, all
 * driven by the same onWatch callback.
 */
@Composable
private fun RemoteVideoStreamRow(
    stream: RemoteVideoStream,
    nickname: String,
    watching: Boolean,
    onWatch: () -> Unit,
    compact: Boolean = false
) {
    // isScreen picks both the label text and the icon, so screen shares and camera streams stay
    // consistent.
    val titleRes =
        if (stream.isScreen) {
            R.string.remote_video_screen_sharing
        } else {
            R.string.remote_video_camera_sharing
        }
    val label = stringResource(titleRes, nickname)
    // The row background and clickable state both follow watching: the current stream gets a
    // tertiary tint and ignores taps, while other rows use a translucent surface colour.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .then(
                    if (watching) {
                        Modifier.background(
                            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.22f)
                        )
                    } else {
                        Modifier.background(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.55f)
                        )
                    }
                )
                .clickable(enabled = !watching, onClick = onWatch)
                .padding(
                    horizontal = 10.dp,
                    vertical = if (compact) 8.dp else 10.dp
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Decorative only, because the label text already says whether the stream is a screen
        // share or a camera.
        Icon(
            imageVector =
                if (stream.isScreen) {
                    Icons.AutoMirrored.Outlined.ScreenShare
                } else {
                    Icons.Outlined.Videocam
                },
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onTertiaryContainer
        )
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Disabled together with the row click, so the stream already being watched cannot be
        // selected again from either the row or the button.
        Button(
            onClick = onWatch,
            enabled = !watching,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) {
            // The button label switches to the watching string for the current stream.
            Text(
                stringResource(
                    if (watching) R.string.watch_video_watching else R.string.watch_video
                )
            )
        }
    }
}

@Composable
fun remoteVideoNickname(
    clientId: Int,
    nicknameFor: (Int) -> String
): String = nicknameFor(clientId).ifBlank {
    // ifBlank also catches nicknames that are only whitespace, not just empty ones, and replaces
    // them with the generic label.
    stringResource(R.string.remote_video_someone)
}
