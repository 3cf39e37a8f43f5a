package io.github.belnenor.app.browser

/** Display text of a parsed chat message with its link annotations and style spans;
 *  [styles] is empty unless given. */
data class ParsedChatText(val text: String, val links: List<ChatLink>, val styles: List<ChatStyleSpan> = emptyList())
