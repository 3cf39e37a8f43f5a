package io.github.belnenor.app.browser

/** Render-only text styling derived from BBCode such as [b], [i], [u], and [color=...]. */
data class ChatStyleSpan(
    val start: Int,
    val end: Int,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val colorArgb: Int? = null,
)
