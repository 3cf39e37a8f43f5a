/*
 * Holds cookies as name-to-value pairs. store pulls them from a connection's Set-Cookie response
 * headers, putAuth adds an authentication key, and header renders every pair as one Cookie header
 * value. A later value for the same name replaces the earlier one.
 */
package io.github.belnenor.app.protocol

import java.net.HttpURLConnection

class CookieJar {
    private val cookies = mutableMapOf<String, String>()

    fun putAuth(authKey: String) {
        val k = authKey.trim()
        if (k.isEmpty()) return
        cookies["auth_key"] = k
        // The same key goes under two names, so header() yields e.g. "auth_key=abc; auth-key=abc".
        cookies["auth-key"] = k
    }

    fun header(): String = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    fun store(connection: HttpURLConnection) {
        var i = 0
        while (true) {
            val key = connection.getHeaderFieldKey(i)
            val value = connection.getHeaderField(i) ?: break
            // The index advances before the null-key skip so the loop cannot stall; the scan ends
            // at the first index without a value.
            i += 1
            if (key == null) continue

            if (key.equals("Set-Cookie", ignoreCase = true)) {
                // Only name=value is kept; attributes after the first ';' are dropped.
                val pair = value.substringBefore(';').trim()
                val idx = pair.indexOf('=')
                if (idx > 0) {
                    val name = pair.substring(0, idx).trim()
                    val v = pair.substring(idx + 1).trim()
                    if (name.isNotEmpty()) cookies[name] = v
                }
            }
        }
    }
}
