package io.github.belnenor.app.browser

/** A tappable URL inside a parsed chat line. */
data class ChatLink(
    val start: Int,
    val end: Int,
    val url: String,
)
