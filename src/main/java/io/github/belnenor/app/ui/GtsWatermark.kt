/*
 * Two composables that draw bundled drawables with no content description: a logo cropped into a
 * circle and a fixed-size, faint wordmark. The caller's modifier is applied before the clip or
 * size set here.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import io.github.belnenor.app.R

/** Branding logo, clipped to a circle. */
@Composable
fun GtsLogo(modifier: Modifier = Modifier) {
    // Crop scales the drawable to fill the circle and trims whatever falls outside it.
    Image(
        painter = painterResource(R.drawable.ic_app_gts),
        contentDescription = null,
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}

/** Very transparent GTS wordmark. */
@Composable
fun GtsWatermark(modifier: Modifier = Modifier) {
    // Fit keeps the whole wordmark inside the 240 dp square, and alpha 0.14 keeps it faint.
    Image(
        painter = painterResource(R.drawable.gts_watermark),
        contentDescription = null,
        modifier = modifier.size(240.dp),
        contentScale = ContentScale.Fit,
        alpha = 0.14f
    )
}
