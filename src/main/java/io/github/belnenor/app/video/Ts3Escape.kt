package io.github.belnenor.app.video

/**
 * Escapes a value for the command wire format; carriage returns are dropped.
 */
object Ts3Escape {
    fun escape(value: String): String {
        val result = StringBuilder(value.length + 32)
        for (char in value) {
            when (char) {
                '\\' -> result.append("\\\\")
                '/' -> result.append("\\/")
                ' ' -> result.append("\\s")
                '|' -> result.append("\\p")
                '\n' -> result.append("\\n")
                '\r' -> { }
                else -> result.append(char)
            }
        }
        return result.toString()
    }
}
