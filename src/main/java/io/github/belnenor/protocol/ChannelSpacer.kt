/*
 * Recognises channel names of the form [prefix spacer ...]label and turns them into a spacer
 * description; isSpacer relies on parse, and displayText renders a parsed spacer as the text to
 * show.
 */
package io.github.belnenor.protocol

data class ChannelSpacer(
  val alignment: SpacerAlignment,
  val repeat: Boolean,
  val label: String,
  val visual: SpacerVisual,
) {
  companion object {
    /**
     * Matches the whole name: group 1 is an optional '*' plus at most one of l, c, r, L or R, and
     * group 2 is everything after the first ']'.
     */
    private val pattern = Regex("""\[(\*?[lcrLR]?)spacer[^\]]*\](.*)""")

    fun parse(channelName: String): ChannelSpacer? {
      val match = pattern.matchEntire(channelName) ?: return null
      val prefix = match.groupValues[1]
      val label = match.groupValues[2]
      val repeat = prefix.contains('*')
      val alignment = when {
        prefix.contains('c', ignoreCase = true) -> SpacerAlignment.CENTER
        prefix.contains('r', ignoreCase = true) -> SpacerAlignment.RIGHT
        prefix.contains('l', ignoreCase = true) -> SpacerAlignment.LEFT
        else -> SpacerAlignment.LEFT
      }
      // Example: "[*spacer]---" has repeat set, so it becomes TEXT and displayText repeats the
      // dashes rather than showing a solid line.
      val visual = when (label) {
        "---" -> if (repeat) SpacerVisual.TEXT else SpacerVisual.SOLID
        "___" -> SpacerVisual.SOLID
        "-.-" -> SpacerVisual.DASH_DOT
        "-.." -> SpacerVisual.DOUBLE_DOT
        "..." -> SpacerVisual.DOTS
        else -> SpacerVisual.TEXT
      }
      return ChannelSpacer(alignment, repeat, label, visual)
    }

    fun isSpacer(channelName: String): Boolean = parse(channelName) != null

    /** Maps a spacer to its on-screen text; repeated text is capped at 80 characters. */
    fun displayText(spacer: ChannelSpacer, repeatCount: Int = 24): String {
      if (spacer.visual != SpacerVisual.TEXT) return spacer.label
      val base = spacer.label.ifEmpty { " " }
      return if (spacer.repeat && base.isNotEmpty()) {
        // Example: label "abcd" with the default 24 repeats gives 96 characters, cut to 80.
        base.repeat(repeatCount.coerceAtLeast(1)).take(80)
      } else {
        base
      }
    }
  }
}
