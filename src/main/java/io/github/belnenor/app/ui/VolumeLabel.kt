/*
 * Shows the volume action text, formatting the percent into the client_action_volume string
 * resource.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

@Composable
internal fun VolumeLabel(volumePercent: Int) {
    Text(stringResource(R.string.client_action_volume, volumePercent))
}
