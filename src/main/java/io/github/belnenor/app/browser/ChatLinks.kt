/*
 * Converts raw chat text into display text together with link ranges and style ranges. parse first
 * replaces each BBCode url tag with its label and scans the text in between for bare URLs,
 * recording link offsets as text is appended to one builder. Style tags are stripped in a second
 * pass, which shifts those offsets, so remapLinks moves each link to its place in the final text.
 * Link targets pass through normalize: server invites are kept, and other URLs must become https
 * ones through webUrl. A target that fails this leaves its label as plain text.
 */
package io.github.belnenor.app.browser

import java.util.Locale

/** Parses bare URLs and BBCode in chat text. */
object ChatLinks {
    /**
     * The first alternative puts the href in group 1 and the label in group 2. The bare form puts
     * one value in group 3, which serves as both. The lazy body stops at the first closing tag,
     * and DOT_MATCHES_ALL lets a label span lines.
     */
    private val BBCODE_URL = Regex(
        """\[url=([^\]]+)](.*?)\[/url]|\[url](.*?)\[/url]""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val STYLE_OPEN = Regex("""\[(b|i|u|color=[^\]]+)]""", RegexOption.IGNORE_CASE)
    /**
     * Whitespace, angle brackets and square brackets end a match, so a bare URL never runs into an
     * adjacent BBCode tag.
     */
    private val BARE_URL = Regex(
        """(?i)((?:https?://|www\.|gts2server:|ts3server:)[^\s<>\[\]]+)""",
    )
    private val TRAILING_PUNCT = charArrayOf('.', ',', ';', '!', '?', ')')

    fun parse(raw: String): ParsedChatText {
        val out = StringBuilder()
        val links = mutableListOf<ChatLink>()
        var lastEnd = 0

        for (match in BBCODE_URL.findAll(raw)) {
            appendPlain(raw.substring(lastEnd, match.range.first), out, links)
            val href = (match.groupValues[1].ifBlank { match.groupValues[3] }).trim()
            val label = (match.groupValues[2].ifBlank { match.groupValues[3] })
                .trim()
                .ifBlank { href }
            appendLink(label, href, out, links)
            // match.range.last is inclusive, so the plain text resumes one character past it.
            lastEnd = match.range.last + 1
        }
        appendPlain(raw.substring(lastEnd), out, links)
        // This copy still holds style tags, and the recorded link offsets index into it.
        // remapLinks needs it to relocate them.
        val beforeStyle = out.toString()
        val styled = applyStyleMarkup(out.toString())
        return ParsedChatText(
            text = styled.text,
            links = remapLinks(links, beforeStyle, styled.text),
            styles = styled.styles,
        )
    }

    private fun applyStyleMarkup(raw: String): StyledText {
        val out = StringBuilder()
        val styles = mutableListOf<ChatStyleSpan>()
        parseStyledSegment(raw, out, styles, bold = false, italic = false, underline = false, colorArgb = null)
        return StyledText(out.toString(), styles)
    }

    private fun parseStyledSegment(
        raw: String,
        out: StringBuilder,
        styles: MutableList<ChatStyleSpan>,
        bold: Boolean,
        italic: Boolean,
        underline: Boolean,
        colorArgb: Int?,
    ) {
        var index = 0
        while (index < raw.length) {
            val open = STYLE_OPEN.find(raw, index) ?: run {
                appendStyledText(raw.substring(index), out, styles, bold, italic, underline, colorArgb)
                return
            }
            appendStyledText(raw.substring(index, open.range.first), out, styles, bold, italic, underline, colorArgb)
            val tag = open.groupValues[1].lowercase()
            // An unclosed tag is emitted literally, and the rest of the segment keeps the current
            // style. The first closing tag of the same name always ends the tag, so in
            // "[b]a[b]c[/b][/b]" the inner "[b]" has no closing tag within its segment.
            val close = findClosingTag(raw, tag, open.range.last + 1) ?: run {
                appendStyledText(raw.substring(open.range.first), out, styles, bold, italic, underline, colorArgb)
                return
            }
            val inner = raw.substring(open.range.last + 1, close.range.first)
            parseStyledSegment(
                inner,
                out,
                styles,
                bold = bold || tag == "b",
                italic = italic || tag == "i",
                underline = underline || tag == "u",
                colorArgb = if (tag.startsWith("color=")) {
                    // An unparsable color value keeps the inherited color.
                    parseColorArgb(tag.removePrefix("color=")) ?: colorArgb
                } else {
                    colorArgb
                },
            )
            // Scanning resumes after the closing tag, in the outer style.
            index = close.range.last + 1
        }
    }

    private fun appendStyledText(
        raw: String,
        out: StringBuilder,
        styles: MutableList<ChatStyleSpan>,
        bold: Boolean,
        italic: Boolean,
        underline: Boolean,
        colorArgb: Int?,
    ) {
        // Empty segments never produce zero-length spans.
        if (raw.isEmpty()) return
        val start = out.length
        out.append(raw)
        // Unstyled text gets no span, so the spans cover only styled runs.
        if (bold || italic || underline || colorArgb != null) {
            styles.add(
                ChatStyleSpan(
                    start = start,
                    end = out.length,
                    bold = bold,
                    italic = italic,
                    underline = underline,
                    colorArgb = colorArgb,
                ),
            )
        }
    }

    private fun findClosingTag(raw: String, tag: String, fromIndex: Int): MatchResult? {
        // A [color=...] tag is closed by a plain [/color]. Because the tag was lowercased and the
        // regex ignores case, [/B] closes [b].
        val closeTag = if (tag.startsWith("color=")) "color" else tag
        return Regex("""\[/$closeTag]""", RegexOption.IGNORE_CASE).find(raw, fromIndex)
    }

    private fun parseColorArgb(raw: String): Int? {
        val hex = raw.trim().removePrefix("#")
        // Only 6 or 8 hex digits after an optional '#' are accepted.
        if (hex.length != 6 && hex.length != 8) return null
        return runCatching {
            val value = hex.toLong(16)
            // Six digits get an opaque alpha, so "ff0000" becomes 0xFFFF0000. Eight digits keep
            // their own alpha, and toInt wraps them into the signed ARGB int. Non-hex input throws
            // inside runCatching and yields null.
            if (hex.length == 6) (value or 0xFF000000L).toInt() else value.toInt()
        }.getOrNull()
    }

    private fun remapLinks(
        links: List<ChatLink>,
        beforeStyle: String,
        afterStyle: String,
    ): List<ChatLink> {
        // If styling removed nothing, the original offsets still hold.
        if (beforeStyle == afterStyle || links.isEmpty()) return links
        // The marker is a private-use character that does not occur in the text, so indexOf finds
        // only the inserted copy.
        val mark = ('\uE000'..'\uF8FF').first { it !in beforeStyle }
        return links.mapNotNull { link ->
            val label = beforeStyle.substring(link.start, link.end)
            // Removing style tags shifts offsets, so each link is relocated by restyling the text
            // with a marker at its start; a link whose label is no longer found there is dropped.
            val marked = StringBuilder(beforeStyle).insert(link.start, mark).toString()
            val start = applyStyleMarkup(marked).text.indexOf(mark)
            // A link is dropped when its label no longer sits at the marker, for example when
            // style tags were stripped from inside the label.
            if (start < 0 || !afterStyle.startsWith(label, start)) null else ChatLink(start, start + label.length, link.url)
        }
    }

    private data class StyledText(val text: String, val styles: List<ChatStyleSpan>)

    /**
     * Maps a chat URL to HTTPS, or null if it is not a loadable web URL.
     */
    fun webUrl(raw: String): String? {
        var candidate = raw.trim().trimEnd { it in TRAILING_PUNCT }
        if (candidate.startsWith("www.", ignoreCase = true)) {
            candidate = "https://$candidate"
        }
        if (candidate.startsWith("http://", ignoreCase = true)) {
            candidate = "https://" + candidate.substring("http://".length)
        }
        /**
         * Any scheme other than http or https, including server invites, is rejected here.
         */
        if (!candidate.startsWith("https://", ignoreCase = true)) return null
        val lower = candidate.lowercase(Locale.ROOT)
        if (lower.startsWith("https://javascript:") || lower.startsWith("https://data:") ||
            lower.startsWith("https://file:") || lower.startsWith("https://content:")
        ) {
            return null
        }
        return candidate
    }

    /** Normalizes a chat URL: server invites are kept as they are, other URLs go through [webUrl]. */
    fun normalize(raw: String): String? {
        // The same trimming as in webUrl is done here, so the invite check and the returned invite
        // both use the trimmed form.
        val candidate = raw.trim().trimEnd { it in TRAILING_PUNCT }
        if (candidate.isEmpty()) return null
        if (isServerInvite(candidate)) {
            return candidate
        }
        return webUrl(candidate)
    }

    fun isServerInvite(url: String): Boolean {
        val lower = url.trim()
        // Case is ignored, so "TS3Server:" also counts as an invite.
        return lower.startsWith("gts2server:", ignoreCase = true) ||
            lower.startsWith("ts3server:", ignoreCase = true)
    }

    private fun appendPlain(raw: String, out: StringBuilder, links: MutableList<ChatLink>) {
        var index = 0
        BARE_URL.findAll(raw).forEach { match ->
            out.append(raw, index, match.range.first)
            val token = match.value.trimEnd { it in TRAILING_PUNCT }
            appendLink(token, token, out, links)
            if (token.length < match.value.length) {
                out.append(match.value, token.length, match.value.length)
            }
            index = match.range.last + 1
        }
        out.append(raw, index, raw.length)
    }

    private fun appendLink(
        label: String,
        href: String,
        out: StringBuilder,
        links: MutableList<ChatLink>,
    ) {
        val start = out.length
        out.append(label)
        // The label is appended before normalization, so a rejected target still shows its label
        // as unlinked text.
        val url = normalize(href) ?: return
        // An empty label yields no link.
        if (out.length > start) {
            links += ChatLink(start, out.length, url)
        }
    }
}
