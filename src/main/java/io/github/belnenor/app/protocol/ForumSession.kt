/*
 * Keeps one forum login session over a JSON web API. login posts credentials and renew sends the
 * stored auth key. Both pass the reply to parseLoginResponse, which checks result codes, pulls out
 * the auth key, the signed data and the sign, and builds a ForumSessionData that replaces the
 * cached one. Every call goes through request, which puts the action in the query string and sends
 * the auth key as headers. renew and logout need a session from login or restoreSession first:
 * renew throws without one, and logout, like the proof methods, just returns early.
 */
package io.github.belnenor.app.protocol

import android.util.Log
import io.github.belnenor.app.GtsClientUserAgent
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ForumSession(
    private val apiBaseUrl: String = DEFAULT_API_BASE
) {
    /**
     * The only mutable state. Null means no session, and each successful parse replaces the whole
     * value.
     */
    private var sessionData: ForumSessionData? = null

    fun login(username: String, password: String, captchaToken: String? = null): ForumSessionData {
        val fields = buildMap {
            put("username", username.trim())
            put("password", password)
            put("remember", "true")
            // A blank captcha token is left out of the form entirely rather than sent as an empty
            // field.
            captchaToken?.takeIf { it.isNotBlank() }?.let { put("g-recaptcha-response", it) }
        }
        val response = post("login", fields)
        val data = parseLoginResponse(response.json, username.trim(), verifySignature = true, body = response.body)
        // The cache is written only after parsing succeeds, so a failed login leaves any earlier
        // session in place.
        sessionData = data
        return data
    }

    fun renew(): ForumSessionData {
        val current = sessionData ?: error("No active session")
        val response = get("renew-data", mapOf("auth-key" to current.authKey))
        // The username passed here is the display name chosen by the last parse, and it serves
        // only as the fallback nickname.
        val data = parseLoginResponse(response.json, current.username, verifySignature = true, body = response.body)
        sessionData = data
        return data
    }

    /**
     * Returns the cached session immediately when the handshake proof is still fresh; otherwise
     * tries to renew it. When renewal fails, the cached session is returned, with its proof dropped
     * first if the error indicates that the login is no longer valid.
     */
    fun renewHandshakeProofIfNeeded(): ForumSessionData? {
        val current = sessionData ?: return null
        if (isHandshakeProofFresh()) return current
        // Any failure is caught. getOrElse reads sessionData again, so after dropHandshakeProof
        // the caller gets the session without data and sign.
        return runCatching { renew() }
            .onFailure { error ->
                if (shouldInvalidateHandshakeProof(error)) {
                    dropHandshakeProof()
                }
            }
            .getOrElse { sessionData }
    }

    fun logout() {
        val current = sessionData ?: return
        // The request result and any failure are ignored, and the local session is cleared
        // regardless.
        runCatching { get("logout", mapOf("auth-key" to current.authKey)) }
        sessionData = null
    }

    fun currentSession(): ForumSessionData? = sessionData

    fun restoreSession(data: ForumSessionData) {
        sessionData = data
    }

    fun isSessionValid(): Boolean {
        val data = sessionData ?: return false
        // serverTime is the local clock at parse time, so with the default 30-day timeout the
        // session stays valid for 30 days after the last login or renew.
        val age = System.currentTimeMillis() - data.serverTime
        return age < data.sessionTimeout
    }

    /**
     * A stored proof counts as fresh only when both data and sign are present and it is younger
     * than [HANDSHAKE_PROOF_MAX_AGE_MS].
     */
    fun isHandshakeProofFresh(nowMs: Long = System.currentTimeMillis()): Boolean {
        val data = sessionData ?: return false
        if (data.rawData.isBlank() || data.sign.isBlank()) return false
        // Example: a parse at time t stays fresh at t+299999 ms and is stale from t+300000 ms.
        val age = nowMs - data.serverTime
        return age < HANDSHAKE_PROOF_MAX_AGE_MS
    }

    fun dropHandshakeProof() {
        val data = sessionData ?: return
        // The auth key is kept, so a later renew can still fetch new signed data.
        sessionData = data.copy(rawData = "", sign = "")
    }

    private fun post(action: String, form: Map<String, String>): ForumHttpJson =
        request("POST", action, form)

    private fun get(action: String, query: Map<String, String>): ForumHttpJson =
        request("GET", action, query)

    private fun request(method: String, action: String, params: Map<String, String>): ForumHttpJson {
        // Form-style URL encoding is used for both the GET query and the POST body.
        val encodedParams = params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val url = buildString {
            append(apiBaseUrl.trimEnd('/'))
            // The web API action is addressed through the query string.
            append("/?web-api/v1/")
            append(action)
            // The base URL already contains '?', so GET parameters are joined with '&'; POST
            // parameters go only into the body.
            if (method == "GET" && encodedParams.isNotEmpty()) {
                append('&')
                append(encodedParams)
            }
        }
        // The key is read from the parameters themselves, so login sends no auth headers while
        // renew and logout send it in both headers.
        val authKey = params["auth-key"]?.trim().orEmpty()
            .ifEmpty { params["auth_key"]?.trim().orEmpty() }

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", GtsClientUserAgent.value)
        if (authKey.isNotBlank()) {
            connection.setRequestProperty("X-Forum-Auth", authKey)
            connection.setRequestProperty("Authorization", "Bearer $authKey")
        }
        if (method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }

        try {
            if (method == "POST" && encodedParams.isNotEmpty()) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { it.write(encodedParams) }
            }
            val code = connection.responseCode
            // For non-2xx codes the error stream is read, falling back to the input stream when it
            // is null; an exception thrown there is wrapped below.
            val stream = (if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream)
                ?: throw ForumAuthException("Forum API returned no body (HTTP $code)")
            val raw = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
            if (raw.isBlank()) throw ForumAuthException("Forum API returned an empty response (HTTP $code)")
            // Only a JSON object is accepted, so an array or an HTML page is rejected before
            // JSONObject parses it.
            if (!raw.trimStart().startsWith("{")) {
                throw ForumAuthException("Forum API returned non-JSON (HTTP $code)")
            }
            return ForumHttpJson(body = raw, json = JSONObject(raw))
        } catch (error: ForumAuthException) {
            // Rethrown as is so that messages such as "Login required" reach
            // shouldInvalidateHandshakeProof unchanged.
            throw error
        } catch (error: Exception) {
            throw ForumAuthException(
                "Forum request failed: ${error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName}",
                error
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun parseLoginResponse(
        response: JSONObject,
        username: String?,
        verifySignature: Boolean,
        body: String
    ): ForumSessionData {
        val code = response.optString("code").orEmpty()
        // The code checks run before the success check, so code "1", "2" or "3" fails even when
        // success is true.
        if (code == "1" || code.equals("login-required", ignoreCase = true)) {
            throw ForumAuthException("Login required")
        }
        if (code == "2" || code == "3") {
            throw ForumAuthException("Captcha required")
        }

        val status = response.optString("status").orEmpty()
        // Success is true when success is true, or when status is "success" or "ok" in any case.
        // For example, status "OK" with no success field passes.
        val success = response.optBoolean("success", false) ||
            status.equals("success", ignoreCase = true) ||
            status.equals("ok", ignoreCase = true)
        if (!success) {
            // The error text falls back in order: message, error_message, the first entry of
            // errors, the raw code, and finally a fixed text.
            throw ForumAuthException(
                response.optString("message")
                    .ifBlank { response.optString("error_message") }
                    .ifBlank { firstErrorMessage(response.optJSONArray("errors")) }
                    .ifBlank { code.ifBlank { "Forum login failed" } }
            )
        }

        val authKey = response.optString("auth-key")
            .ifBlank { response.optString("auth_key") }
            .ifBlank { response.optString("key") }
        val sign = response.optString("sign").orEmpty()
        val rawData = ForumSignedPayload.preferred(response, body, sign)
        // All three values are required; a reply missing any of them fails even when it reports
        // success.
        if (authKey.isBlank() || rawData.isBlank() || sign.isBlank()) {
            throw ForumAuthException("Forum login response is missing auth-key, data, or sign")
        }
        if (verifySignature) {
            val signatureOk = ForumTeaForoSignVerifier.verifyForumData(rawData, sign)
            // A failed local check only logs a warning, and the session is still built and stored.
            if (!signatureOk) {
                Log.w(
                    "ForumSession",
                    "Forum signature did not verify locally; keeping login and signed data for the voice server"
                )
            }
        }

        // If the signed data is not a JSON object, userId is null and the nickname falls back to
        // the given username.
        val parsedData = runCatching { JSONObject(rawData) }.getOrNull()
        val uid = parsedData?.let { ForumAvatarResolver.firstUserId(it) }
        val nickname = parsedData?.let(::firstForumDisplayName)
            ?: username
        val serverTime = System.currentTimeMillis()
        val sessionTimeout = parseSessionTimeout(response)

        return ForumSessionData(
            authKey = authKey,
            rawData = rawData,
            sign = sign,
            userId = uid,
            username = nickname,
            serverTime = serverTime,
            sessionTimeout = sessionTimeout
        )
    }

    /**
     * Prefers the millisecond timeout fields; for the other fields, values below one day are
     * treated as seconds and converted to milliseconds.
     */
    private fun parseSessionTimeout(response: JSONObject): Long {
        // Only positive values count, so zero, a missing field or a negative value falls through
        // to the next field.
        val raw = sequenceOf(
            response.optLong("session_timeout_ms", 0L),
            response.optLong("sessionTimeoutMs", 0L)
        ).firstOrNull { it > 0L }
        if (raw != null) return raw
        val seconds = sequenceOf(
            response.optLong("session_timeout", 0L),
            response.optLong("sessionTimeout", 0L)
        ).firstOrNull { it > 0L }
        if (seconds != null) {
            // Example: 3600 becomes 3_600_000 ms, while 90000 is already taken as milliseconds, so
            // it means 90 seconds.
            return if (seconds < 86_400L) seconds * 1_000L else seconds
        }
        return DEFAULT_SESSION_TIMEOUT_MS
    }

    private fun firstForumDisplayName(parsed: JSONObject?): String? {
        if (parsed == null) return null
        // Keys are tried in this order, and the first value that is non-blank after trimming wins.
        listOf("nickname", "user_nickname", "display_name", "user_name", "username").forEach { key ->
            val value = parsed.optString(key).trim()
            if (value.isNotBlank()) return value
        }
        return null
    }

    private fun firstErrorMessage(errors: JSONArray?): String =
        if (errors == null || errors.length() == 0) "" else errors.optString(0)

    /**
     * Test entry point that skips signature checking and uses an empty body by default.
     */
    internal fun parseLoginResponseForTest(
        response: JSONObject,
        username: String?,
        verifySignature: Boolean = false,
        body: String = ""
    ): ForumSessionData = parseLoginResponse(response, username, verifySignature, body)

    companion object {
        const val DEFAULT_API_BASE = "https://forum-host.example"
        // 30 days, which is 2_592_000_000 ms.
        const val DEFAULT_SESSION_TIMEOUT_MS = 30L * 24L * 60L * 60L * 1_000L

        /** Maximum age of a stored handshake proof before it is renewed. */
        const val HANDSHAKE_PROOF_MAX_AGE_MS: Long = 5L * 60L * 1_000L

        internal fun shouldInvalidateHandshakeProof(error: Throwable): Boolean {
            // Only ForumAuthException messages are matched, so other exception types never
            // invalidate the proof. Matching is on lowercase substrings, so "Login required" and
            // the missing-auth-key message from parseLoginResponse both match, as does any wrapped
            // network error whose text contains one of these words.
            val message = (error as? ForumAuthException)?.message
                ?.lowercase(Locale.ROOT)
                .orEmpty()
            if (message.isBlank()) return false
            return message.contains("login required") ||
                message.contains("login-required") ||
                message.contains("anmelden") ||
                message.contains("unauthorized") ||
                message.contains("invalid auth") ||
                message.contains("auth-key") ||
                message.contains("auth key") ||
                message.contains("session expired") ||
                message.contains("not logged")
        }
    }
}
