/*
 * Draws a 20dp headphones icon whose accessibility description names the currently selected audio
 * route, taken from the AudioRoutingState given at construction; the class is itself a no-argument
 * composable function.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.audio.opus.AudioRoutingState

@Suppress("PackageDirectoryMismatch", "SpellCheckingInspection", "FunctionName")
internal class AudioRouteMenuHeadphonesIcon(private val routing: AudioRoutingState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The selected route label is inserted into the select_audio_device format string, so
        // screen readers announce which device is active.
        Icon(imageVector = Icons.Outlined.Headphones, contentDescription = stringResource(R.string.select_audio_device, routing.selectedRoute.label), modifier = Modifier.size(20.dp),)
    }
}
