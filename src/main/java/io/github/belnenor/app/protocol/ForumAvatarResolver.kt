/*
 * Turns forum session JSON and fetched profile or member-page HTML into an ordered list of
 * candidate avatar URLs with no duplicates. Session JSON is searched by fixed key lists for an
 * avatar value and a user id. That id then produces static upload-path guesses and selects the
 * matching hit in fetched HTML. collectCandidates puts the session avatar first, then the static
 * guesses, then the HTML hits. Every URL passes through normalizeUrl, which makes it absolute
 * against baseUrl and rejects blocked schemes.
 */
package io.github.belnenor.app.protocol

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

/**
 * Ermittelt spielerbezogene Avatare aus Forum-Daten.
 *
 * [fromForumData] liest die Session-Daten direkt aus;
 * [fromHtml] sucht im HTML von Profil- oder Mitgliederseiten nach Avatar-`src`.
 */
object ForumAvatarResolver {

    const val DEFAULT_BASE_URL: String = "https://forum.example"

    /**
     * Group 1 is the whole attribute value and group 2 the digits after "avatar-". For example,
     * src="/uploads/avatars/avatar-42-ab3f.png?v=2" gives group 1
     * "/uploads/avatars/avatar-42-ab3f.png?v=2" and group 2 "42". Matching content as well as src
     * also catches meta tags.
     */
    private val AVATAR_SRC = Regex(
        """(?:src|content)\s*=\s*["']([^"']*uploads/avatars/avatar-(\d+)(?:-[a-f0-9]+)?\.(?:png|jpe?g|webp|gif)[^"']*)["']""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Used with matches(), so the whole string must be a bare file name such as "avatar-7.jpg".
     */
    private val AVATAR_FILE = Regex(
        """avatar-\d+(?:-[a-f0-9]+)?\.(?:png|jpe?g|webp|gif)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Compared with the lowercased text before the first colon in normalizeUrl.
     */
    private val BLOCKED_SCHEMES = setOf("javascript", "data", "file", "about")

    /**
     * The order sets the priority: the first key whose value normalizes successfully wins.
     */
    private val AVATAR_KEYS = listOf(
        "avatar",
        "avatar_url",
        "avatarUrl",
        "user_avatar",
        "photo",
        "profile_photo",
        "profile_image",
        "picture",
        "image_url",
    )

    private val USER_ID_KEYS = listOf("user_id", "userid", "uid")

    /** Liest den Avatar direkt aus Session-JSON-Daten. */
    fun fromForumData(raw: String?, baseUrl: String = DEFAULT_BASE_URL): String? {
        val trimmed = raw?.trim().orEmpty()
        // Input that is not an object, such as an array or plain text, returns null without
        // parsing; parse errors are swallowed by runCatching.
        if (trimmed.isEmpty() || !trimmed.startsWith("{")) return null
        return runCatching { firstAvatarUrl(JSONObject(trimmed), baseUrl) }.getOrNull()
    }

    /**
     * Sucht im Profil-HTML nach einem uploads/avatars-`src`.
     *
     * @param userId bevorzugt der zur Website-ID passende Treffer; sonst der erste Avatar.
     */
    fun fromHtml(html: String, userId: Int? = null, baseUrl: String = DEFAULT_BASE_URL): String? {
        val matches = AVATAR_SRC.findAll(html).toList()
        if (matches.isEmpty()) return null
        // With userId 42, this picks the first match whose group 2 is "42". If there is none, or
        // userId is null, it falls back to the first match on the page, whatever its id.
        val picked = userId
            ?.let { id -> matches.firstOrNull { it.groupValues[2] == id.toString() } }
            ?: matches.first()
        return normalizeUrl(picked.groupValues[1], baseUrl)
    }

    /** Vorhersagbare Avatar-URL-Muster ohne Netzwerkzugriff. */
    fun staticCandidates(userId: Int?, baseUrl: String = DEFAULT_BASE_URL): List<String> {
        // A null, zero or negative id gives no guesses. For id 7 the result is avatar-7 with png,
        // jpg, jpeg and webp, in that order.
        if (userId == null || userId <= 0) return emptyList()
        val base = baseUrl.trimEnd('/')
        return listOf("png", "jpg", "jpeg", "webp").map { ext ->
            "$base/uploads/avatars/avatar-$userId.$ext"
        }
    }

    /**
     * Mögliche URL-Muster für die Profilseite eines Forum-Nutzers.
     *
     * @param names Kandidaten für den Nutzernamen.
     */
    fun profilePageUrls(vararg names: String?, baseUrl: String = DEFAULT_BASE_URL): List<String> {
        val base = baseUrl.trimEnd('/')
        return names
            .mapNotNull { raw ->
                val name = raw?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotEmpty)
                    ?: return@mapNotNull null
                // URLEncoder uses form encoding, so spaces become "+" and are rewritten: "Max
                // Mustermann" becomes "max%20mustermann". A literal "+" in a name is already "%2B"
                // at this point, so the replace leaves it alone.
                val slug = URLEncoder.encode(name, StandardCharsets.UTF_8.name())
                    .replace("+", "%20")
                // distinct drops names that become equal after trimming and lowercasing, such as
                // "Anna" and " anna ".
                base + "/members/" + slug
            }
            .distinct()
    }

    /** Website-Nutzer-ID aus Session-JSON-Daten. */
    fun userIdFromForumData(raw: String?): Int? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty() || !trimmed.startsWith("{")) return null
        return runCatching { firstUserId(JSONObject(trimmed)) }.getOrNull()
    }

    /**
     * Alle sofort verfügbaren Avatar-URLs (kein HTTP).
     *
     * Kombiniert erkannte Daten mit statischen Mustern, wenn eine gültige
     * [userId] bekannt ist.
     */
    fun immediateCandidates(
        sessionDataJson: String?,
        userId: Int?,
        baseUrl: String = DEFAULT_BASE_URL,
    ): List<String> {
        // An explicit positive userId takes precedence over any id found in the JSON.
        val id = userId?.takeIf { it > 0 } ?: userIdFromForumData(sessionDataJson)
        val urls = linkedSetOf<String>()
        // A linked set keeps insertion order and drops duplicates, so the session avatar comes
        // before the static guesses.
        fromForumData(sessionDataJson, baseUrl)?.let(urls::add)
        urls += staticCandidates(id, baseUrl)
        return urls.toList()
    }

    /**
     * Avatar-URLs aus dem HTML von Profilseiten auslesen.
     *
     * Unabhängig von [immediateCandidates].
     *
     * @param names Kandidaten für den Nutzernamen.
     * @param fetchHtml blockierender Abruf einer Seite.
     */
    fun htmlCandidates(
        userId: Int?,
        names: List<String?>,
        fetchHtml: (String) -> String?,
        sessionDataJson: String? = null,
        baseUrl: String = DEFAULT_BASE_URL,
    ): List<String> {
        val id = userId?.takeIf { it > 0 } ?: userIdFromForumData(sessionDataJson)
        val urls = linkedSetOf<String>()
        for (page in profilePageUrls(*names.toTypedArray(), baseUrl = baseUrl)) {
            // Makes one blocking fetchHtml call per distinct profile URL; pages that return null
            // are skipped.
            val html = fetchHtml(page) ?: continue
            fromHtml(html, id, baseUrl)?.let(urls::add)
        }
        // The member list is fetched only when no profile page gave a hit, which includes the case
        // where names is empty.
        if (urls.isEmpty()) {
            val members = baseUrl.trimEnd('/') + "/members"
            fetchHtml(members)?.let { html ->
                fromHtml(html, id, baseUrl)?.let(urls::add)
            }
        }
        return urls.toList()
    }

    /**
     * Alle Avatar-Kandidaten; sortiert nach Priorität, ohne Duplikate.
     */
    fun collectCandidates(
        sessionDataJson: String?,
        userId: Int?,
        names: List<String?>,
        fetchHtml: (String) -> String?,
        baseUrl: String = DEFAULT_BASE_URL,
    ): List<String> {
        val urls = linkedSetOf<String>()
        urls += immediateCandidates(sessionDataJson, userId, baseUrl)
        // Always runs, so fetchHtml is called even when immediate candidates already exist;
        // duplicates of earlier URLs are dropped.
        urls += htmlCandidates(userId, names, fetchHtml, sessionDataJson, baseUrl)
        return urls.toList()
    }

    internal fun firstUserId(json: JSONObject): Int? {
        for (key in USER_ID_KEYS) {
            // optInt returns 0 for missing or non-numeric values, so ids of 0 or below count as
            // absent.
            val id = json.optInt(key, 0)
            if (id > 0) return id
        }
        // The nested "user" object is searched only after every top-level key has failed.
        val nested = json.optJSONObject("user")
        if (nested != null) {
            firstUserId(nested)?.let { return it }
        }
        return null
    }

    internal fun firstAvatarUrl(json: JSONObject, baseUrl: String = DEFAULT_BASE_URL): String? {
        for (key in AVATAR_KEYS) {
            // String values are normalized directly. Object values are probed for url, src, path
            // and href in that order. Arrays, numbers and other types are ignored.
            when (val value = json.opt(key)) {
                is String -> normalizeUrl(value, baseUrl)?.let { return it }
                is JSONObject -> {
                    for (nestedKey in listOf("url", "src", "path", "href")) {
                        // optString yields an empty string for a missing key, which normalizeUrl
                        // rejects.
                        val nested = value.optString(nestedKey).trim()
                        normalizeUrl(nested, baseUrl)?.let { return it }
                    }
                }
                else -> Unit
            }
        }
        // "user" is checked before "profile", and both only after all top-level keys.
        json.optJSONObject("user")?.let { firstAvatarUrl(it, baseUrl) }?.let { return it }
        json.optJSONObject("profile")?.let { firstAvatarUrl(it, baseUrl) }?.let { return it }
        return null
    }

    /** Normalisiert einen relativen oder absoluten Avatar-Pfad zu einer absoluten URL und prüft ihn. */
    internal fun normalizeUrl(raw: String, baseUrl: String = DEFAULT_BASE_URL): String? {
        // Strips whitespace first, then any surrounding quote characters.
        var url = raw.trim().trim('"', '\'')
        if (url.isEmpty()) return null

        // Without a colon the whole string becomes the scheme. For example, "avatar-7.png" is not
        // blocked, while "JavaScript:x" yields "javascript" and is rejected.
        val scheme = url.substringBefore(':').lowercase(Locale.ROOT)
        if (scheme in BLOCKED_SCHEMES) return null

        when {
            url.startsWith("https://", ignoreCase = true) -> Unit
            url.startsWith("http://", ignoreCase = true) -> url = url
            // Protocol-relative URLs get https.
            url.startsWith("//") -> url = "https:$url"
            url.startsWith("/") -> url = baseUrl.trimEnd('/') + url
            // Joins with exactly one slash, so "uploads/a.png" becomes base + "/uploads/a.png".
            url.contains('/') -> url = baseUrl.trimEnd('/') + "/" + url.trimStart('/')
            // A bare avatar file name goes under uploads/avatars; any other string without a slash
            // is rejected.
            AVATAR_FILE.matches(url) -> url = "${baseUrl.trimEnd('/')}/uploads/avatars/$url"
            else -> return null
        }

        return url.takeIf { looksLikeAvatarUrl(it) }
    }

    private fun looksLikeAvatarUrl(url: String): Boolean {
        // The query is cut off first, so "x.png?v=3" passes the suffix tests; the host is part of
        // the checked text as well.
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return "/uploads/avatars/" in path ||
            "avatar" in path ||
            path.endsWith(".png") ||
            path.endsWith(".jpg") ||
            path.endsWith(".jpeg") ||
            path.endsWith(".webp") ||
            path.endsWith(".gif")
    }
}
