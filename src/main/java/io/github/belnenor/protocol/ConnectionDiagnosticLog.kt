/*
 * Keeps a bounded, lock-guarded in-memory queue of timestamped diagnostic lines and forwards each
 * accepted message to an optional sink.
 */
package io.github.belnenor.protocol

/**
 * Bağlantı aşamaları için kısa tanı günlüğü.
 * Satırlar bellekte sınırlı sayıda tutulur.
 */
object ConnectionDiagnosticLog {
    const val MAX_LINES = 250
    private val lock = Any()
    private val lines = ArrayDeque<String>(MAX_LINES)

    @Volatile
    var sink: ((String) -> Unit)? = null

    @Volatile
    var enabled: Boolean = true

    fun append(message: String) {
        if (!enabled) return
        val cleaned = message
            .replace('\n', ' ')
            .trim()
            .take(700)
        if (cleaned.isEmpty()) return
        val line = "${System.currentTimeMillis()} $cleaned"
        synchronized(lock) {
            // The oldest lines are dropped first, so at most 250 lines are kept.
            while (lines.size >= MAX_LINES) {
                lines.removeFirst()
            }
            lines.addLast(line)
        }
        // The sink gets the text without the timestamp, is called outside the lock, and any
        // exception it throws is swallowed.
        runCatching { sink?.invoke(cleaned) }
    }

    fun snapshot(): String = synchronized(lock) { lines.joinToString("\n") }

    fun clear() = synchronized(lock) { lines.clear() }
}
