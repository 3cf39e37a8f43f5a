/*
 * Finds the newest Android client release on an update server and downloads its APK. fetchLatest
 * tries three sources in turn: a plain-text latest pointer under repoBaseUrl, an HTML directory
 * listing of version folders, then the redirect target of downloadGoUrl. The first source that
 * yields a version wins, and its changelog is read from the version folder when the source carried
 * none. Every request goes through open, and readText turns any failure or non-2xx reply into null
 * so the next fallback runs. downloadApk streams to a .part file, checks size and ZIP header, then
 * moves it into place.
 */
package io.github.belnenor.app.update

import io.github.belnenor.app.GtsClientUserAgent
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class AppUpdateApi(
    private val repoBaseUrl: String = DEFAULT_REPO_BASE,
    private val downloadGoUrl: String = DEFAULT_DOWNLOAD_GO,
    private val userAgent: String = DEFAULT_USER_AGENT,
) {
    /**
     * Returns null only when all three sources fail.
     */
    @Throws(IOException::class)
    fun fetchLatest(): AppUpdateInfo? {
        readText(latestUrl())?.let { body ->
            val parsed = parseLatestPointer(body)
            if (parsed != null) {
                return parsed.copy(changelog = parsed.changelog ?: fetchChangelog(parsed.versionName))
            }
        }

        (readText("$repoBaseUrl/") ?: "").let(::parseDirectoryListing)?.let { parsed ->
            return parsed.copy(changelog = fetchChangelog(parsed.versionName))
        }

        followDownloadGo()?.let { parsed ->
            return parsed.copy(changelog = parsed.changelog ?: fetchChangelog(parsed.versionName))
        }

        return null
    }

    /**
     * Body may be `version` only, or `version` followed by release-notes lines
     * (same layout as `<version>/changelog.txt`).
     */
    fun parseLatestPointer(body: String): AppUpdateInfo? {
        // Trailing spaces are cut on each line, and leading spaces are ignored only when comparing
        // with the header.
        val lines = body.lineSequence().map { it.trimEnd() }.toList()
        val header = lines.firstOrNull { it.isNotBlank() } ?: return null
        val version = normalizeVersion(header.trim()) ?: return null
        // Notes start after the first line equal to the header, e.g. "\n2.7.3\n- fix crash" gives
        // version 2.7.3 and notes source "- fix crash".
        val notesSource = lines.dropWhile { it.trim() != header.trim() }.drop(1).joinToString("\n")
        val notes = ReleaseNotes.parseChangelogBody(notesSource)
        // Blank notes become null, which makes fetchLatest fall back to fetchChangelog.
        return AppUpdateInfo(
            versionName = version,
            apkUrl = apkUrlFor(version),
            changelog = notes.takeIf { it.isNotBlank() },
        )
    }

    @Throws(IOException::class)
    fun fetchChangelog(version: String): String? {
        // Versions failing normalizeVersion never reach a URL path.
        val normalized = normalizeVersion(version) ?: return null
        // changelog.txt is tried before CHANGELOG.md; a file whose parsed notes are empty counts
        // as missing and the next candidate is read.
        val candidates = listOf(
            "${repoBaseUrl.trimEnd(*charArrayOf())}/$normalized/changelog.txt",
            "${repoBaseUrl.trimEnd(*charArrayOf())}/$normalized/CHANGELOG.md",
        )
        for (url in candidates) {
            val body = readText(url) ?: continue
            val notes = ReleaseNotes.parseChangelogBody(body)
            if (notes.isNotEmpty()) return notes
        }
        return null
    }

    fun parseDirectoryListing(html: String): AppUpdateInfo? {
        // Matches folder links such as href="2.7.3/" or href="/client/android/2.10.0/"; links
        // without a trailing slash are not matched.
        val versions = DIR_VERSION.findAll(html)
            .map { it.groupValues[1] }
            .toList()
        // Picks by VERSION_COMPARATOR, not text order, so 2.10.0 beats 2.9.5; a page with no
        // version links gives null.
        val best = versions.maxWithOrNull(VERSION_COMPARATOR) ?: return null
        return AppUpdateInfo(
            versionName = best,
            apkUrl = apkUrlFor(best),
        )
    }

    @Throws(IOException::class)
    fun downloadApk(
        info: AppUpdateInfo,
        destination: File,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        // Only https URLs on ALLOWED_HOSTS ending in .apk are fetched; error() throws
        // IllegalStateException, not IOException, so callers must catch both.
        val apkUrl = sanitizeApkUrl(info.apkUrl)
            ?: error("Invalid update URL")

        destination.parentFile?.mkdirs()
        // Leftover output and part files are removed so every download starts from byte zero.
        if (destination.exists()) destination.delete()
        val partFile = File(destination.parentFile, "${destination.name}.part")
        if (partFile.exists()) partFile.delete()

        val conn = open(apkUrl, "GET")
        try {
            // The read timeout is raised from the 30 s set in open to 15 minutes for the large
            // body.
            conn.readTimeout = 15 * 60_000
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            if (code !in 200..299) {
                error("Update download failed (HTTP $code)")
            }
            // contentLengthLong is -1 when the server sends no length, and that -1 is what
            // onProgress receives as total.
            val total = conn.contentLengthLong.coerceAtLeast(-1L)
            if (total > MAX_APK_BYTES) {
                error("Update is too large")
            }

            conn.inputStream.use { input ->
                partFile.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        // Checked while streaming as well, since a missing Content-Length skips
                        // the earlier check.
                        if (done > MAX_APK_BYTES) error("Update is too large")
                        output.write(buffer, 0, read)
                        onProgress(done, total)
                    }
                    // Fewer than 64 bytes is refused here, the same floor looksLikeApk applies.
                    if (done < 64) error("Update download was empty")
                }
            }
        } finally {
            conn.disconnect()
        }

        // Runs after the output stream is closed, so the part file is complete on disk.
        if (!looksLikeApk(partFile)) {
            partFile.delete()
            error("Downloaded file is not an APK")
        }

        // When renameTo fails, copying and then deleting reaches the same end state.
        if (!partFile.renameTo(destination)) {
            partFile.copyTo(destination, overwrite = true)
            partFile.delete()
        }
        return destination
    }

    internal fun apkUrlFor(version: String): String =
        "${repoBaseUrl.trimEnd(*charArrayOf())}/$version/GreenTeaSpeak.apk"

    /**
     * Returns the trimmed input unchanged when it passes; an http URL, another host, ".." in the
     * path or a path not ending in .apk gives null.
     */
    internal fun sanitizeApkUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val parsed = runCatching { URL(trimmed) }.getOrNull() ?: return null
        if (parsed.protocol != "https") return null
        if (parsed.host !in ALLOWED_HOSTS) return null
        if (parsed.path.contains("..")) return null
        if (!parsed.path.endsWith(".apk", ignoreCase = true)) return null
        return trimmed
    }

    @Throws(IOException::class)
    private fun followDownloadGo(): AppUpdateInfo? {
        val conn = open(downloadGoUrl, "GET")
        return try {
            // Redirects are not followed so the Location header of the redirect reply itself can
            // be read.
            conn.instanceFollowRedirects = false
            val location = conn.getHeaderField("Location").orEmpty()
            // A Location like ".../2.7.3/GreenTeaSpeak.apk" yields 2.7.3; without a version folder
            // the URL is kept only if sanitizeApkUrl passes, and the version is reported as
            // "latest".
            val version = VERSION_IN_PATH.find(location)?.groupValues?.getOrNull(1)
            when {
                version != null -> AppUpdateInfo(version, location)
                else -> sanitizeApkUrl(location)?.let { AppUpdateInfo("latest", it) }
            }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun latestUrl(): String = "${repoBaseUrl.trimEnd(*charArrayOf())}/latest"

    @Throws(IOException::class)
    private fun readText(url: String): String? {
        val conn = open(url, "GET")
        return try {
            conn.instanceFollowRedirects = true
            // Non-2xx replies and exceptions both give null, so callers treat errors and missing
            // files alike.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun open(url: String, method: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 12_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", userAgent)
        // identity asks for an uncompressed body, so Content-Length counts the same bytes
        // downloadApk reads.
        conn.setRequestProperty("Accept-Encoding", "identity")
        return conn
    }

    companion object {
        const val DEFAULT_REPO_BASE = "https://repo.updates.example/client/android"
        const val DEFAULT_DOWNLOAD_GO = "https://updates.example/download-go?kind=client&item=android"
        /**
         * 250 MiB, checked against both Content-Length and the bytes actually read.
         */
        const val MAX_APK_BYTES = 250L * 1024 * 1024

        /**
         * A getter, so GtsClientUserAgent is read again each time the default is used.
         */
        val DEFAULT_USER_AGENT: String get() = GtsClientUserAgent.value

        private val ALLOWED_HOSTS = setOf(
            "repo.updates.example",
            "updates.example",
        )

        /**
         * Accepts e.g. 2.7, 2.7.3 or 2.10.3-beta; a leading letter as in v2.7 fails.
         */
        private val VERSION_TOKEN = Regex("""^\d+\.\d+(?:\.\d+)?[A-Za-z0-9._-]*$""")
        private val DIR_VERSION = Regex("""href=["'](?:[^"']*/)?(\d+\.\d+(?:\.\d+)?[A-Za-z0-9._-]*)/["']""")
        private val VERSION_IN_PATH = Regex("""/(\d+\.\d+(?:\.\d+)?[A-Za-z0-9._-]*)/""")
        /**
         * Splits "2.10.3-beta" into "2.10.3" and "-beta".
         */
        private val VERSION_SPLIT = Regex("""^(\d+(?:\.\d+)*)(.*)$""")

        fun normalizeVersion(raw: String): String? {
            val v = raw.trim()
            // More than 32 characters is rejected even when the pattern would match.
            if (v.isEmpty() || v.length > 32) return null
            if (!VERSION_TOKEN.matches(v)) return null
            return v
        }

        fun compareVersions(left: String, right: String): Int {
            val pa = versionParts(left)
            val pb = versionParts(right)
            // Missing parts count as 0, so 2.7 equals 2.7.0, while 2.10.3 against 2.9 stops at 10
            // > 9.
            val max = maxOf(pa.numbers.size, pb.numbers.size)
            for (i in 0 until max) {
                val na = pa.numbers.getOrElse(i) { 0 }
                val nb = pb.numbers.getOrElse(i) { 0 }
                if (na != nb) return na.compareTo(nb)
            }
            // A suffix marks a pre-release ("2.7.2a", "2.10.3-beta"), which comes before the release itself.
            if (pa.suffix.isEmpty() != pb.suffix.isEmpty()) return if (pa.suffix.isEmpty()) 1 else -1
            // Two suffixes compare as plain text, so "-beta" sorts after "-alpha".
            return pa.suffix.compareTo(pb.suffix)
        }

        fun isNewer(remote: String, current: String): Boolean = compareVersions(remote, current) > 0

        private fun versionParts(raw: String): VersionParts {
            val m = VERSION_SPLIT.matchEntire(raw.trim())
                ?: return VersionParts(emptyList(), raw)
            val numbers = m.groupValues[1].split('.').mapNotNull { it.toIntOrNull() }
            return VersionParts(numbers, m.groupValues[2])
        }

        private data class VersionParts(val numbers: List<Int>, val suffix: String)
        val VERSION_COMPARATOR = Comparator<String> { a, b -> compareVersions(a, b) }
    }
}
