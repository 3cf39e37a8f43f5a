package io.github.belnenor.app.protocol

import org.json.JSONObject

/**
 * Keeps the raw body next to its parsed JSON. Visible only within this file.
 */
private data class ForumHttpJson(
    val body: String,
    val json: JSONObject,
)
