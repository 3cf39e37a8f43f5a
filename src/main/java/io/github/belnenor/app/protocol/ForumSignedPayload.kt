/*
 * Gathers the possible exact texts of a response's signed `data` payload and picks the one that
 * matches a signature. candidates collects, in priority order, the string value, the `data`
 * member's text as it appears in the raw body, the re-serialized object, and the text decoded from
 * the `raw` member. preferred passes them in that order to the verifier with the signature.
 * rawMember is a small hand-written scanner, so the member's text is kept exactly as it appears in
 * the body rather than as JSONObject would re-serialize it.
 */
package io.github.belnenor.app.protocol

import org.json.JSONObject

/**
 * Collects candidate strings for the signed `data` payload of a forum response.
 *
 * [data] may be a JSON string or an object; the raw [body] substring is also tried,
 * as well as the decoded `raw` member.
 */
object ForumSignedPayload {
    /**
     * Order matters because preferred tries candidates from first to last. The linked set keeps
     * insertion order and drops repeats, so text found more than once appears only at its first
     * position.
     */
    fun candidates(json: JSONObject, body: String = ""): List<String> {
        val out = linkedSetOf<String>()
        when (val dataVal = json.opt("data")) {
            is String -> if (dataVal.isNotBlank()) out.add(dataVal)
            is JSONObject -> {
                // For an object value, the verbatim body text goes ahead of toString(), whose key
                // order and spacing may differ from what was sent.
                rawMember(body, "data")?.let(out::add)
                val canonical = dataVal.toString()
                if (canonical.isNotBlank()) out.add(canonical)
            }
        }
        // This also runs when `data` is a string or absent. For a string value it usually yields
        // the same unescaped text, which the set absorbs.
        rawMember(body, "data")?.let(out::add)
        json.optString("raw").takeIf { it.isNotBlank() }?.let { b64 ->
            decodeToUtf8(b64)?.takeIf { it.isNotBlank() }?.let(out::add)
        }
        // rawMember can return an empty string literal, so blanks are filtered out again here.
        return out.filter { it.isNotBlank() }
    }

    fun preferred(json: JSONObject, body: String, sign: String): String {
        val list = candidates(json, body)
        // The first candidate the verifier accepts with sign wins. Otherwise the first collected
        // candidate is used, and "" when none was found.
        return list.firstOrNull { ForumTeaForoSignVerifier.verifyForumData(it, sign) }
            ?: list.firstOrNull()
            ?: ""
    }

    /** Raw JSON value of the first `"$name":` member found in [body]. */
    internal fun rawMember(body: String, name: String): String? {
        if (body.isBlank()) return null
        val key = "\"$name\""
        var from = 0
        // An occurrence of the key not followed by a colon (for example "data" used as a value) is
        // skipped by restarting the search one character later.
        while (from < body.length) {
            val found = body.indexOf(key, from)
            if (found < 0) return null
            var i = skipWs(body, found + key.length)
            if (i >= body.length || body[i] != ':') {
                from = found + 1
                continue
            }
            i = skipWs(body, i + 1)
            if (i >= body.length) return null
            val c = body[i]
            // Only string, object and array values are extracted; numbers, booleans and null give
            // null.
            return when (c) {
                '"' -> unquoteJsonString(body, i)
                '{' -> sliceBalanced(body, i, '{', '}')
                '[' -> sliceBalanced(body, i, '[', ']')
                else -> null
            }
        }
        return null
    }

    /**
     * Only the first result of decodeSignatureBytes is used. Any exception while building the
     * UTF-8 string yields null.
     */
    internal fun decodeToUtf8(encoded: String): String? =
        ForumTeaForoSignVerifier.decodeSignatureBytes(encoded).firstOrNull()
            ?.let { runCatching { String(it, Charsets.UTF_8) }.getOrNull() }

    private fun skipWs(body: String, start: Int): Int {
        var i = start
        while (i < body.length && body[i].isWhitespace()) i++
        return i
    }

    /**
     * Returns the text from start through the matching close bracket, counting brackets only
     * outside string literals. For example, {"a":"}"} comes back whole because the quoted } is
     * skipped. Returns null if the brackets stay unbalanced to the end of the body.
     */
    private fun sliceBalanced(body: String, start: Int, open: Char, close: Char): String? {
        var depth = 0
        var inString = false
        var escape = false
        for (i in start until body.length) {
            val c = body[i]
            // Inside a string, a backslash marks the next character as escaped, so \" does not end
            // the string.
            if (inString) {
                when {
                    escape -> escape = false
                    c == '\\' -> escape = true
                    c == '"' -> inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                open -> depth++
                close -> {
                    depth--
                    if (depth == 0) return body.substring(start, i + 1)
                }
            }
        }
        return null
    }

    /** Decodes the JSON string literal starting at [startQuote]; null if malformed or unterminated. */
    private fun unquoteJsonString(body: String, startQuote: Int): String? {
        if (startQuote >= body.length || body[startQuote] != '"') return null
        val sb = StringBuilder()
        var i = startQuote + 1
        while (i < body.length) {
            val c = body[i]
            when (c) {
                '"' -> return sb.toString()
                '\\' -> {
                    if (i + 1 >= body.length) return null
                    when (body[i + 1]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (i + 5 >= body.length) return null
                            val hex = body.substring(i + 2, i + 6)
                            sb.append(hex.toIntOrNull(16)?.toChar() ?: return null)
                            i += 4
                        }
                        else -> return null
                    }
                    i += 2
                }
                else -> {
                    sb.append(c)
                    i++
                }
            }
        }
        // Reaching the end of the body without a closing quote gives null.
        return null
    }
}
