/*
 * Keeps a list of remote video streams up to date from incoming notification commands and their
 * key/value parameters. apply reads the broadcast id, source client, type, status and ssrc under
 * several alternative keys. It then returns a new list with streams removed or replaced, leaving
 * the input list untouched. added and removed compare two such lists by broadcastId so callers can
 * react to changes, and streamsForClient filters one client's streams.
 */
package io.github.belnenor.app.video

object RemoteVideoCatalog {

    fun apply(
        command: String,
        params: Map<String, String>,
        ownClientId: Int?,
        current: List<RemoteVideoStream>,
    ): List<RemoteVideoStream> {
        // For each value the first key present wins, e.g. bid is preferred over stream_id.
        val broadcastId = params["bid"] ?: params["broadcast_id"] ?: params["streamid"] ?: params["stream_id"]
        val bid = parseBroadcastId(broadcastId)
        val sourceClientId = parseSourceClientId(params, ownClientId)
        val broadcastType = normalizeBroadcastType(
            params["bt"] ?: params["type"] ?: params["broadcast_type"] ?: params["video_broadcast_type"],
        )
        // An empty status matches none of the stopped words in isStopped.
        val status = params["status"] ?: params["state"] ?: params["broadcast_status"] ?: ""
        val ssrc = params["ssrc"]?.toLongOrNull()
        val stopped = isStopped(command, status, ssrc)

        // Events whose source is this client are ignored, so its own broadcasts never enter the
        // list.
        if (ownClientId != null && sourceClientId != null && sourceClientId == ownClientId) {
            return current
        }
        // Stream join commands never change the list.
        if (command.equals("notifystreamjoined", ignoreCase = true)) {
            return current
        }

        var next = current
        // Only the first matching branch runs. A stop with a broadcast id removes just that
        // stream; without one, it removes every stream of a positive source client.
        when {
            stopped && bid != null -> next = next.filterNot { it.broadcastId == bid }
            stopped && sourceClientId != null && sourceClientId > 0 ->
                next = next.filterNot { it.sourceClientId == sourceClientId }
            command.equals("notifystreamleft", ignoreCase = true) && sourceClientId != null ->
                next = next.filterNot { it.sourceClientId == sourceClientId }
            // A start replaces any entry with the same broadcast id and, when the source is known,
            // every other stream of that client, so each known client keeps at most one stream,
            // appended last; an unknown source is stored as 0.
            bid != null && !stopped && looksLikeBroadcastStart(command, params) -> {
                val stream = RemoteVideoStream(
                    broadcastId = bid,
                    sourceClientId = sourceClientId ?: 0,
                    type = broadcastType,
                )
                next = next.filterNot { it.broadcastId == bid }
                if (sourceClientId != null) {
                    next = next.filterNot { it.sourceClientId == sourceClientId }
                }
                next = next + stream
            }
        }
        return next
    }

    fun streamsForClient(streams: List<RemoteVideoStream>, clientId: Int): List<RemoteVideoStream> =
        streams.filter { it.sourceClientId == clientId }

    /**
     * Comparison is by broadcastId only, so a stream whose type or source changed appears in
     * neither added nor removed.
     */
    fun added(previous: List<RemoteVideoStream>, next: List<RemoteVideoStream>): List<RemoteVideoStream> =
        next.filter { nextStream -> previous.none { it.broadcastId == nextStream.broadcastId } }

    fun removed(previous: List<RemoteVideoStream>, next: List<RemoteVideoStream>): List<RemoteVideoStream> =
        previous.filter { oldStream -> next.none { it.broadcastId == oldStream.broadcastId } }

    internal fun parseSourceClientId(params: Map<String, String>, ownClientId: Int?): Int? {
        // Explicit source keys are checked in order and the first positive integer wins, even if
        // it equals ownClientId; apply then drops such events.
        listOf(
            "sclid", "sourceclid", "source_clid", "source", "invokerid", "invoker_id", "client_id",
        ).firstNotNullOfOrNull { key ->
            params[key]?.toIntOrNull()?.takeIf { it > 0 }
        }?.let { return it }
        val fromClid = params["clid"]?.toIntOrNull()?.takeIf { it > 0 }
        // clid is used only when it is not this client's id, e.g. clid=5 gives null when
        // ownClientId is 5, but 5 when ownClientId is 3 or null.
        if (fromClid != null && (ownClientId == null || fromClid != ownClientId)) {
            return fromClid
        }
        return null
    }

    internal fun normalizeBroadcastType(raw: String?): String {
        val value = raw?.trim()?.lowercase().orEmpty()
        return when {
            // Exactly 1, or any value containing screen, desktop or display, becomes "1";
            // everything else, null included, becomes "0", e.g. " Desktop " gives "1" and "camera"
            // gives "0".
            value == "1" || "screen" in value || "desktop" in value || "display" in value -> "1"
            else -> "0"
        }
    }

    private fun looksLikeBroadcastStart(command: String, params: Map<String, String>): Boolean {
        // notifystreaminfo counts as a start only when it carries an identifying key.
        if (command.equals("notifystreaminfo", ignoreCase = true)) {
            return params.containsKey("sclid") || params.containsKey("source") ||
                params.containsKey("bt") || params.containsKey("type") ||
                params.containsKey("bid") || params.containsKey("streamid") || params.containsKey("stream_id")
        }
        // Other commands count when they are broadcast or RTC stream notifications, or when any
        // broadcast-type key is present, whatever the command name.
        return command.startsWith("notifybroadcast", ignoreCase = true) ||
            command.equals("notifyrtcstreamstate", ignoreCase = true) ||
            command.equals("notifyrtcstreamassignment", ignoreCase = true) ||
            params.containsKey("bt") || params.containsKey("broadcast_type") ||
            params.containsKey("video_broadcast_type")
    }

    private fun isStopped(command: String, status: String, ssrc: Long?): Boolean {
        if (command.equals("notifystreamleft", ignoreCase = true)) return true
        // An ssrc of exactly 0 means stopped; a missing or non-numeric ssrc is null and does not.
        if (ssrc == 0L) return true
        // The words match ignoring case, while "0" must match exactly.
        val normalized = status.equals("stopped", ignoreCase = true) ||
            status.equals("ended", ignoreCase = true) ||
            status.equals("leave", ignoreCase = true) ||
            status == "0"
        return normalized
    }
}
