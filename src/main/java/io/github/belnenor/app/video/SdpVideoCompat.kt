/*
 * Rewrites an SDP so that VP8 leads the codec list of the first video section, followed by
 * retransmission payloads tied to VP8 and then the rest, and reads the SSRC used for sending
 * video. Both functions turn CRLF into LF before working line by line. preferVp8 returns the input
 * untouched when there is no video section, no parsable m-line, no payload list or no VP8 entry.
 */
package io.github.belnenor.app.video

/** Video SDP helpers: codec payload ordering and send SSRC lookup. */
object SdpVideoCompat {
    private val M_LINE = Regex("""^(m=video)\s+(\d+)\s+(\S+)\s+(.*)$""")
    private val RTPMAP = Regex("""^a=rtpmap:(\d+) ([^\s/]+)/""", RegexOption.IGNORE_CASE)
    private val FMTP_APT = Regex("""^a=fmtp:(\d+) apt=(\d+)""")

    private val SSRC = Regex("""a=ssrc:(\d+)""")

    fun preferVp8(sdp: String): String {
        val lines = sdp.replace("\r\n", "\n").split('\n').toMutableList()
        val mLineIndex = lines.indexOfFirst { it.startsWith("m=video ") }
        if (mLineIndex < 0) return sdp

        val mLine = M_LINE.matchEntire(lines[mLineIndex]) ?: return sdp
        val codecPayloadTypes = mLine.groupValues[4].split(' ').filter { it.isNotBlank() }
        if (codecPayloadTypes.isEmpty()) return sdp

        // The video section runs from its m-line to the next m= line or the end, so rtpmap and
        // fmtp lines of audio or later sections are ignored.
        val sectionEnd = (mLineIndex + 1 until lines.size).firstOrNull { lines[it].startsWith("m=") } ?: lines.size
        val videoSectionLines = lines.subList(mLineIndex, sectionEnd)
        val vp8PayloadTypes = videoSectionLines.mapNotNull { line ->
            RTPMAP.find(line)?.takeIf { it.groupValues[2].equals("VP8", ignoreCase = true) }?.groupValues?.get(1)
        }.toSet()
        if (vp8PayloadTypes.isEmpty()) return sdp

        // Retransmission payloads are those whose fmtp apt value points at a VP8 payload type.
        val rtxPayloadTypes = videoSectionLines.mapNotNull { line ->
            FMTP_APT.find(line)?.takeIf { it.groupValues[2] in vp8PayloadTypes }?.groupValues?.get(1)
        }.toSet()

        // Example: payloads "96 97 98 99" with 98 as VP8 and 99 carrying apt=98 become "98 99 96
        // 97"; order inside each group is kept.
        val reordered = buildList {
            addAll(codecPayloadTypes.filter { it in vp8PayloadTypes })
            addAll(codecPayloadTypes.filter { it in rtxPayloadTypes })
            addAll(codecPayloadTypes.filter { it !in vp8PayloadTypes && it !in rtxPayloadTypes })
        }
        lines[mLineIndex] = "${mLine.groupValues[1]} ${mLine.groupValues[2]} ${mLine.groupValues[3]} ${reordered.joinToString(" ")}"
        // Output is always rejoined with CRLF, even when the input used bare LF.
        return lines.joinToString("\r\n")
    }

    /**
     * Extracts the video SSRC, preferring a send-capable `m=video` section.
     * Returns 0 when none is found.
     */
    fun sendVideoSsrc(sdp: String): Long {
        val normalized = sdp.replace("\r\n", "\n")
        // The lookahead split keeps each m= line at the head of its own chunk, and any text before
        // the first m= is dropped by the filter.
        val videoSections = normalized.split(Regex("(?=^m=)", RegexOption.MULTILINE))
            .filter { it.startsWith("m=video") }
        val videoSection = videoSections
            .firstOrNull { it.contains("a=sendrecv") || it.contains("a=sendonly") }
            ?: videoSections.firstOrNull()
            ?: return 0L
        val line = SSRC.find(videoSection)?.groupValues?.get(1) ?: return 0L
        // Only the first a=ssrc in the chosen section is read; a zero value or one too long for
        // Long gives 0.
        return line.toLongOrNull()?.takeIf { it > 0L } ?: 0L
    }
}
