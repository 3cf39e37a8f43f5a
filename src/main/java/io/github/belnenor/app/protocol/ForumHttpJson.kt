package io.github.belnenor.app.protocol

import org.json.JSONObject

/**
 * Keeps the raw body next to its parsed JSON. Used by [ForumSession].
 */
internal data class ForumHttpJson(
    val body: String,
    val json: JSONObject,
)
