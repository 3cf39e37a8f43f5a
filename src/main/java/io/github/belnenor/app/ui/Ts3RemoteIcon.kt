/*
 * Shows an icon by looking up its normalized id in a map of downloaded bytes and decoding them
 * with decodeRemoteImage. It draws a bitmap if decoding works, otherwise the tinted vector,
 * otherwise an empty spacer.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale

import io.github.belnenor.protocol.Ts3IconIds

/**
 * Resolve a server-reported icon id to either a downloaded image or a built-in vector fallback.
 */
@Composable
fun Ts3RemoteIcon(
    iconId: Long,
    remoteIcons: Map<Long, ByteArray>,
    vector: ImageVector?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current
) {
    // The map's keys must use the same normalized form as this lookup.
    val bytes = remoteIcons[Ts3IconIds.normalize(iconId)]
    // The decode is cached against the looked-up byte array and redone only when that array
    // changes. A failed decode gives null and falls through to the vector.
    val bitmap: ImageBitmap? = remember(bytes) { bytes?.let { decodeRemoteImage(it) } }
    when {
        // Downloaded bitmaps are drawn untinted.
        bitmap != null -> Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
        // Only the vector fallback uses tint.
        vector != null -> Icon(vector, contentDescription, modifier, tint)
        else -> Spacer(modifier)
    }
}
