/*
 * Cleans parameter maps for commands whose trimmed, lowercased name starts with broadcastvideo,
 * and returns other maps unchanged. It removes ssrc on configure, join and leave. bt and type are
 * kept, trimmed, only when they are "0" or "1", and the three numeric keys only as positive digit
 * strings. All removals are logged together in one line per call.
 */
package io.github.belnenor.protocol

import java.util.Locale

object BroadcastVideoParams {

    const val TYPE_CAMERA = "0"
    const val TYPE_SCREEN = "1"

    fun sanitize(command: String, params: Map<String, String>): Map<String, String> {
        val name = command.trim().lowercase(Locale.ROOT)
        if (!name.startsWith("broadcastvideo")) return params
        if (params.isEmpty()) return params

        // Changes go to a copy, so the caller's map is left untouched.
        val out = params.toMutableMap()
        val dropped = mutableListOf<String>()

        fun drop(key: String, reason: String) {
            // Missing keys are ignored; each removal records its key, trimmed value and reason.
            if (key !in out) return
            val value = out.remove(key)?.trim().orEmpty()
            dropped += "$key='$value' ($reason)"
        }

        when (name) {
            "broadcastvideoconfigure", "broadcastvideojoin", "broadcastvideoleave" -> {
                drop("ssrc", "not allowed on $name")
            }
        }

        out["bt"]?.let { raw ->
            val type = raw.trim()
            if (type != TYPE_CAMERA && type != TYPE_SCREEN) {
                drop("bt", "invalid broadcast type")
            } else {
                out["bt"] = type
            }
        }
        out["type"]?.let { raw ->
            val type = raw.trim()
            if (type != TYPE_CAMERA && type != TYPE_SCREEN) drop("type", "invalid broadcast type")
            else out["type"] = type
        }

        for (key in listOf("bid", "broadcast_bitrate_max", "broadcast_keyframe_interval")) {
            out[key]?.let { raw ->
                val value = raw.trim()
                val valid =
                    value.isNotEmpty() && value.all { it.isDigit() } &&
                        (value.toULongOrNull() ?: 0u) > 0u
                if (!valid) drop(key, "must be positive digits")
            }
        }

        if (dropped.isNotEmpty()) {
            ConnectionDiagnosticLog.append("BroadcastVideo sanitize $name: dropped ${dropped.joinToString(", ")}")
        }
        return out
    }
}
