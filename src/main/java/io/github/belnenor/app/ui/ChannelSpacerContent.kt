/*
 * Draws a chat channel spacer as one of three things, chosen by its visual kind: a dashed canvas
 * line, a centred divider, or a single line of aligned text. Every branch shares one full-width,
 * fixed-height row modifier and the theme's onSurfaceVariant colour. The three dashed kinds differ
 * only in the dash array they pass to SpacerDashLine. SpacerDashLine draws a single stroke across
 * the vertical middle of its canvas.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.belnenor.protocol.ChannelSpacer
import io.github.belnenor.protocol.SpacerAlignment
import io.github.belnenor.protocol.SpacerVisual

/**
 * Renders a TS3 channel spacer as a compact horizontal line/divider or text.
 *
 * Rendering contract:
 *  - [SpacerVisual.DOTS], [SpacerVisual.DASH_DOT], [SpacerVisual.DOUBLE_DOT]
 *    are drawn with a dash pattern ([PathEffect.dashPathEffect]).
 *  - [SpacerVisual.SOLID] renders a [HorizontalDivider] color-matched to
 *    [MaterialTheme.colorScheme.onSurfaceVariant].
 *  - [SpacerVisual.TEXT] renders the decoded text ([ChannelSpacer.displayText])
 *    aligned per [ChannelSpacer.alignment] using [TextAlign].
 *
 * @param spacer parsed spacer descriptor
 * @param modifier applied to the outer container; the composable uses [fillMaxWidth] internally
 * @param height height of the spacer row; defaults to 28 dp
 */
@Composable
fun ChannelSpacerContent(
    spacer: ChannelSpacer,
    modifier: Modifier = Modifier,
    height: Dp = 28.dp,
) {
    val color = MaterialTheme.colorScheme.onSurfaceVariant

    // The caller's modifier comes first, so fillMaxWidth and height are appended after whatever it
    // already holds, and every branch below reuses this same chain.
    val rowModifier = modifier
        .fillMaxWidth()
        .height(height)

    when (spacer.visual) {
        // Dash arrays alternate on and off lengths in pixels. Here 2 on and 8 off repeat every 10
        // px, and the round caps make the short segments read as dots.
        SpacerVisual.DOTS -> SpacerDashLine(
            modifier = rowModifier,
            color = color,
            pattern = floatArrayOf(2f, 8f),
        )
        // The pattern is 12 on, 8 off, 3 on, 8 off, giving a dash then a dot with a 31 px period.
        SpacerVisual.DASH_DOT -> SpacerDashLine(
            modifier = rowModifier,
            color = color,
            pattern = floatArrayOf(12f, 8f, 3f, 8f),
        )
        // A second 3/8 pair extends the period to 42 px, giving a dash followed by two dots.
        SpacerVisual.DOUBLE_DOT -> SpacerDashLine(
            modifier = rowModifier,
            color = color,
            pattern = floatArrayOf(12f, 8f, 3f, 8f, 3f, 8f),
        )
        SpacerVisual.SOLID -> {
            Box(
                modifier = rowModifier,
                contentAlignment = Alignment.Center,
            ) {
                // The alpha is set to 0.85 outright, not scaled from the theme colour's own alpha.
                HorizontalDivider(
                    color = color.copy(alpha = 0.85f),
                )
            }
        }
        SpacerVisual.TEXT -> {
            // Both when blocks map the same alignment value, so the Box placement and the text
            // alignment inside the full-width Text always agree.
            val textAlign = when (spacer.alignment) {
                SpacerAlignment.LEFT -> TextAlign.Start
                SpacerAlignment.CENTER -> TextAlign.Center
                SpacerAlignment.RIGHT -> TextAlign.End
            }
            val contentAlignment = when (spacer.alignment) {
                SpacerAlignment.LEFT -> Alignment.CenterStart
                SpacerAlignment.CENTER -> Alignment.Center
                SpacerAlignment.RIGHT -> Alignment.CenterEnd
            }
            Box(modifier = rowModifier, contentAlignment = contentAlignment) {
                // With softWrap off, maxLines 1 and Clip, long text stays on one line and is cut
                // at the edge instead of growing past the row height.
                Text(
                    text = ChannelSpacer.displayText(spacer),
                    modifier = Modifier.fillMaxWidth(),
                    color = color,
                    textAlign = textAlign,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Horizontal dashed-line canvas segment used for [SpacerVisual.DOTS],
 * [SpacerVisual.DASH_DOT], and [SpacerVisual.DOUBLE_DOT] variants.
 */
@Composable
private fun SpacerDashLine(
    modifier: Modifier,
    color: Color,
    pattern: FloatArray,
) {
    Canvas(modifier = modifier) {
        // Dividing the height by 2 centres the stroke vertically, and the line runs from x 0 to
        // the full canvas width.
        val y = size.height / 2f
        // The stroke width is converted from dp using screen density, while the dash lengths stay
        // raw pixels, so the gaps shrink relative to the stroke on denser screens.
        val strokeWidth = 2.dp.toPx()
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(pattern, 0f),
        )
    }
}
