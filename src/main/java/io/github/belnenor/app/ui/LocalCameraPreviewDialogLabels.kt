/*
 * Groups the texts and icons for the webcam and screen-share controls, each as a composable lambda
 * that a slot can take. Labels with a RowScope receiver can only be placed in row slots such as
 * button content, while the icon and title lambdas need no scope. Every text comes from a string
 * resource, so it follows the device locale.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

internal val StopScreenShareLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.screen_share_stop)) }

/**
 * This icon uses the onErrorContainer tint, like CameraQualityIcon. Changing only one of the two
 * tints makes the icons look different.
 */
internal val SwitchCameraIcon: @Composable() (() -> Unit) = @Composable { Icon(imageVector = Icons.Outlined.Cameraswitch, contentDescription = stringResource(R.string.webcam_switch_camera), tint = MaterialTheme.colorScheme.onErrorContainer) }

/**
 * This shares webcam_quality_title with CameraQualityTitle, so editing the string changes both.
 */
internal val CameraQualityIcon: @Composable() (() -> Unit) = @Composable { Icon(imageVector = Icons.Outlined.Tune, contentDescription = stringResource(R.string.webcam_quality_title), tint = MaterialTheme.colorScheme.onErrorContainer) }

internal val StopCameraLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    // The content description is null because the Text beside it already names the action, so a
    // screen reader does not announce it twice.
    Icon(imageVector = Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(18.dp))
    // The 6dp start padding keeps the text clear of the 18dp icon in the row.
    Text(text = stringResource(R.string.webcam_stop), modifier = Modifier.padding(start = 6.dp))
}

internal val CameraPreviewCancelLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.cancel)) }

internal val CameraQualityTitle: @Composable() (() -> Unit) = @Composable { Text(stringResource(R.string.webcam_quality_title)) }
