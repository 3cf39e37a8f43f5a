/*
 * Parses raw chat text with ChatLinks.parse and turns the result into an AnnotatedString. That
 * string holds the plain text, style runs and clickable link ranges that open their URL through
 * InAppBrowser with the current Context. Both steps are remembered, so recomposing with the same
 * text and link colour reuses them.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import io.github.belnenor.app.browser.ChatLinks
import io.github.belnenor.app.browser.InAppBrowser

/**
 * Renders chat text parsed by [ChatLinks] as styled runs (bold, italic,
 * underline, color), with links rendered as tappable spans that open
 * [InAppBrowser].
 */
@Composable
fun ChatLinkedText(
    raw: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    color: Color = Color.Unspecified,
) {
    val context = LocalContext.current
    // The parse is keyed only on raw, so it reruns only when the message text changes.
    val parsed = remember(raw) { ChatLinks.parse(raw) }
    val linkColor = MaterialTheme.colorScheme.primary

    // Keys are parsed and linkColor, so a theme change rebuilds the string. Context is not a key,
    // so the click listeners keep the context captured at build time.
    val annotated: AnnotatedString = remember(parsed, linkColor) {
        buildAnnotatedString {
            // The text goes in first because every style and link range below is an index pair
            // into parsed.text.
            append(parsed.text)

            // Apply style runs (bold / italic / underline / color).
            for (span in parsed.styles) {
                // Each run sets weight, style and decoration explicitly, so a run with bold false
                // applies Normal rather than leaving weight unset.
                val base = SpanStyle(
                    fontWeight = if (span.bold) FontWeight.Bold else FontWeight.Normal,
                    fontStyle = if (span.italic) FontStyle.Italic else FontStyle.Normal,
                    textDecoration = if (span.underline) TextDecoration.Underline else TextDecoration.None,
                )
                // Colour is added only when colorArgb is present. Color(Int) reads it as ARGB, so
                // 0xFFFF0000 gives opaque red.
                val spanStyle = span.colorArgb?.let { base.copy(color = Color(it)) } ?: base
                addStyle(spanStyle, span.start, span.end)
            }

            // Add clickable URL annotations.
            for (link in parsed.links) {
                // Each link range gets the primary colour with underline, and its tag is the URL
                // itself.
                addLink(
                    LinkAnnotation.Clickable(
                        tag = link.url,
                        styles = TextLinkStyles(
                            style = SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ),
                        linkInteractionListener = { InAppBrowser.open(context, link.url) },
                    ),
                    start = link.start,
                    end = link.end,
                )
            }
        }
    }

    // Color.Unspecified as the default lets the colour come from the style.
    Text(text = annotated, modifier = modifier, color = color, style = style)
}
