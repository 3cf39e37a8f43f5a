/*
 * Classifies failures from ts3j connections and commands by walking a throwable's cause chain and
 * matching CommandException error IDs, exception types and lowercase message substrings. Most text
 * predicates test rootTs3Message, the innermost non-blank message, so they judge by the deepest
 * cause rather than the outer wrapper. resolveConnectionFailure picks between a synchronous and an
 * asynchronous failure, and connectionErrorMessage turns a throwable into user-facing text. Most
 * chain walks keep a seen set, so a cyclic cause chain still ends.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.command.CommandException
import com.github.manevolent.ts3j.command.CommandProcessException
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

/**
 * A join limit is never retryable. The LinkedHashSet keeps the chain ordered from outer to inner
 * and stops at a repeated cause. The first ts3j exception met decides the result: a
 * CommandProcessException is retryable only if its message holds the clone text, and any other
 * CommandException is not. Only a chain with no ts3j exception falls through to the IO, timeout or
 * interrupt check.
 */
fun Throwable.isRetryableConnectionFailure(): Boolean {
    if (isJoinAttemptLimitReached()) return false
    val chain = LinkedHashSet<Throwable>()
    var next: Throwable? = this
    while (next != null && chain.add(next)) next = next.cause
    for (cause in chain) {
        val ts3Failure = cause as? CommandProcessException
        when {
            ts3Failure != null ->
                return ts3Failure.message?.contains(TRANSIENT_CLONE_ERROR, ignoreCase = true) == true
            cause is CommandException -> return false
        }
    }
    return chain.any {
        it is IOException || it is TimeoutException || it is InterruptedException
    }
}

fun Throwable.rootTs3Message(): String {
    // Whitespace runs collapse to one space. Each later non-blank message overwrites best, so the
    // innermost one wins: an outer "connect failed" wrapping "  client_version\n bad" yields
    // "client_version bad". If every message is blank, the class's simple name is used.
    var best = (message ?: "").replace(Regex("\\s+"), " ").trim()
    var t: Throwable? = this
    while (t != null) {
        val msg = (t.message ?: "").replace(Regex("\\s+"), " ").trim()
        if (msg.isNotBlank()) best = msg
        t = t.cause
    }
    return best.ifBlank { javaClass.simpleName }
}

fun String.isGenericEstablishFailure(): Boolean {
    val lower = lowercase()
    // "problem establishing" matches as a substring, but "connection failed" must be the whole
    // message.
    return lower.contains("problem establishing") || lower == "connection failed"
}

fun Throwable.isGenericEstablishFailure(): Boolean = rootTs3Message().isGenericEstablishFailure()

/**
 * The asynchronous failure replaces the primary only when the primary is generic and it is not. A
 * primary "Problem establishing connection" with an asynchronous "client_version rejected" returns
 * the asynchronous one. A null or identical asynchronous failure keeps the primary.
 */
fun resolveConnectionFailure(primary: Throwable, asynchronousFailure: Throwable? = null): Throwable {
    if (asynchronousFailure == null || asynchronousFailure === primary) return primary
    if (!primary.isGenericEstablishFailure()) return primary
    if (asynchronousFailure.isGenericEstablishFailure()) return primary
    return asynchronousFailure
}

/** Server reports outdated forum login data. */
fun String.isStaleForumData(): Boolean {
    val lower = lowercase()
    // The second clause accepts any message holding both "outdated" and "data", anywhere in the
    // text.
    return lower.contains("data seems to be outdated") ||
        (lower.contains("outdated") && lower.contains("data"))
}

fun Throwable.isStaleForumData(): Boolean = rootTs3Message().isStaleForumData()

fun Throwable.isVersionRejected(): Boolean {
    // This check runs first, so "version data outdated" counts as stale login data, not as a
    // rejected version.
    if (isStaleForumData()) return false
    val lower = rootTs3Message().lowercase()
    return lower.contains("client_version") ||
        lower.contains("client_hacked") ||
        lower.contains("client_login_not_permitted") ||
        lower.contains("client_cannot_verify_now") ||
        lower.contains("client type") ||
        lower.contains("not allowed to join") ||
        lower.contains("modified") ||
        lower.contains("hacked") ||
        lower.contains("invalid client version") ||
        (lower.contains("version") && lower.contains("outdated"))
}

fun Throwable.isClidParseError(): Boolean {
    val lower = rootTs3Message().lowercase()
    // "clid" alone is not enough; one of the parse hints must appear too.
    return lower.contains("clid") &&
        (lower.contains("stoul") || lower.contains("invalid argument") || lower.contains("parse"))
}

fun Throwable.shouldRetryClientMoveWithOwnClid(): Boolean = false

val CHANNEL_PASSWORD_ERROR_IDS = setOf(520, 781)

/** Whether the cause chain reports a wrong or missing channel password. */
fun Throwable.isChannelPasswordError(): Boolean {
    var t: Throwable? = this
    val seen = LinkedHashSet<Throwable>()
    while (t != null && seen.add(t)) {
        // A listed error ID on any link matches, as does a message with "password" plus one
        // qualifier. The walk stops at a null cause or a repeated throwable.
        if (t is CommandException && CHANNEL_PASSWORD_ERROR_IDS.contains(t.errorId)) return true
        val msg = (t.message ?: "").lowercase()
        if (
            msg.contains("password") &&
            (msg.contains("invalid") || msg.contains("incorrect") || msg.contains("wrong") || msg.contains("channel"))
        ) {
            return true
        }
        t = t.cause
    }
    return false
}

val INSUFFICIENT_PERMISSION_ERROR_IDS = setOf(768, 770, 775, 1282, 2050, 2568)

val EMPTY_RESULT_ERROR_IDS = setOf(1281)

/**
 * The walk is the same as in isChannelPasswordError, with its own ID set and phrases, one of them
 * German.
 */
fun Throwable.isInsufficientPermission(): Boolean {
    var t: Throwable? = this
    val seen = LinkedHashSet<Throwable>()
    while (t != null && seen.add(t)) {
        if (t is CommandException && INSUFFICIENT_PERMISSION_ERROR_IDS.contains(t.errorId)) return true
        val msg = (t.message ?: "").lowercase()
        if (
            (msg.contains("insufficient") && msg.contains("permission")) ||
            msg.contains("insufficient client permissions") ||
            msg.contains("permission denied") ||
            msg.contains("insufficient join power") ||
            msg.contains("insufficient talk power") ||
            msg.contains("insufficient channel") ||
            msg.contains("keine datei-berechtigung")
        ) {
            return true
        }
        t = t.cause
    }
    return false
}

/**
 * The ID check walks the chain without a seen set. The text fallback tests only the root message.
 */
fun Throwable.isEmptyResultSet(): Boolean {
    var t: Throwable? = this
    while (t != null) {
        if (t is CommandException && EMPTY_RESULT_ERROR_IDS.contains(t.errorId)) return true
        t = t.cause
    }
    val msg = rootTs3Message().lowercase()
    return msg.contains("empty result") || msg.contains("database empty")
}

/**
 * A join limit is excluded first, because the text tests below would match some limit messages.
 * TimeoutException is checked only on this throwable and its direct cause, not on deeper causes.
 */
fun Throwable.isTransientConnectError(): Boolean {
    if (isJoinAttemptLimitReached()) return false
    val msg = rootTs3Message().lowercase()
    return msg.contains("timeout") || msg.contains("initialize timeout") || msg.contains("packet resend") ||
        msg.contains("failed to decrypt") || msg.contains("connection failed") ||
        msg.contains("problem establishing") || msg.contains("client reconnecting") ||
        this is TimeoutException || cause is TimeoutException
}

fun Throwable.isJoinAttemptLimitReached(): Boolean {
    val msg = rootTs3Message().lowercase()
    return msg.contains("join attempt limit") || msg.contains("connect limit") ||
        msg.contains("client_connect_limit")
}

const val TRANSIENT_CLONE_ERROR = "too many clones already connected"

/**
 * The first CommandProcessException decides alone, even if a deeper message mentions clones. The
 * root message is tested only when there is none.
 */
fun Throwable.isTooManyClonesConnected(): Boolean {
    var t: Throwable? = this
    val seen = LinkedHashSet<Throwable>()
    while (t != null && seen.add(t)) {
        if (t is CommandProcessException) {
            return t.message?.contains(TRANSIENT_CLONE_ERROR, ignoreCase = true) == true
        }
        t = t.cause
    }
    return rootTs3Message().contains(TRANSIENT_CLONE_ERROR, ignoreCase = true)
}

fun String.isTooManyClonesConnected(): Boolean =
    contains(TRANSIENT_CLONE_ERROR, ignoreCase = true)

fun Throwable.isGeoBlockError(): Boolean {
    val msg = rootTs3Message().lowercase()
    // "country" and "vpn" count only alongside a blocking word. "geo" counts only with "block".
    return (msg.contains("country") && (msg.contains("block") || msg.contains("not allowed") || msg.contains("denied") || msg.contains("forbidden") || msg.contains("restricted"))) ||
        (msg.contains("geo") && msg.contains("block")) ||
        (msg.contains("vpn") && (msg.contains("block") || msg.contains("not allowed")))
}

/** SOCKS / proxy connection failed. */
fun Throwable.isProxyConnectionFailure(): Boolean {
    val msg = rootTs3Message().lowercase()
    return msg.contains("socks5") || msg.contains("socks 5") ||
        (msg.contains("proxy") && msg.contains("failed"))
}

/** DNS lookup of the server host failed somewhere in the cause chain. */
fun Throwable.isHostResolutionFailure(): Boolean {
    // Besides UnknownHostException, any exception class in the org.xbill.DNS package counts. So
    // does a NullPointerException whose message names getHostAddress.
    var t: Throwable? = this
    val seen = LinkedHashSet<Throwable>()
    while (t != null && seen.add(t)) {
        if (t is UnknownHostException) return true
        val cls = t.javaClass.name
        if (cls.startsWith("org.xbill.DNS.")) return true
        if (t is NullPointerException && (t.message ?: "").contains("getHostAddress", ignoreCase = true)) {
            return true
        }
        t = t.cause
    }
    return false
}

/**
 * Returns the trimmed message of the first UnknownHostException, which usually names the host.
 * Gives null when that message is blank or no such exception exists, and connectionErrorMessage
 * then drops the host from its text.
 */
fun Throwable.hostResolutionTarget(): String? {
    var t: Throwable? = this
    val seen = LinkedHashSet<Throwable>()
    while (t != null && seen.add(t)) {
        if (t is UnknownHostException) {
            return t.message?.trim()?.takeIf { it.isNotBlank() }
        }
        t = t.cause
    }
    return null
}

/**
 * IDs 3 to 8 have fixed texts. Any other ID keeps its number, so 9 gives "Server closed the
 * connection (9)".
 */
fun disconnectReasonDetail(reasonId: Int): String = when (reasonId) {
    3 -> "Connection timed out"
    4 -> "Kicked from channel"
    5 -> "Kicked from server"
    6 -> "Banned from server"
    7 -> "Server shutdown"
    8 -> "Disconnected"
    else -> "Server closed the connection ($reasonId)"
}

/**
 * The first true branch wins, in this order. A host failure whose message also mentions a join
 * limit is reported as a host failure.
 */
fun Throwable.connectionErrorMessage(): String = when {
    isHostResolutionFailure() -> hostResolutionTarget()?.let { "Could not resolve host: $it" }
        ?: "Could not resolve host"
    isJoinAttemptLimitReached() -> "Join attempt limit reached — wait ~30s, then try once"
    isStaleForumData() -> "Forum login expired. Sign in again under myGreenTeaSpeak."
    else -> rootTs3Message()
}
