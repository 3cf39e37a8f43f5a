/*
 * Classifies TeamSpeak version strings as TS3, TS6 or NONE. Server versions go by the integer
 * before the first dot, so "3.13.7" gives TS3 and "6" gives TS6. Client profile versions need a
 * literal "6." or "3." prefix, so "6" alone gives NONE.
 */
package io.github.belnenor.protocol

/**
 * Maps serverversion / client profile versions to TS3 vs TS6 query behavior.
 */
object TeamSpeakServerFamilyResolver {

    fun fromServerVersion(version: String): TeamSpeakServerFamily =
        when (majorVersion(version)) {
            6 -> TeamSpeakServerFamily.TS6
            3 -> TeamSpeakServerFamily.TS3
            else -> TeamSpeakServerFamily.NONE
        }

    fun fromClientProfileVersion(version: String): TeamSpeakServerFamily {
        val trimmed = version.trim()
        return when {
            trimmed.startsWith("6.") -> TeamSpeakServerFamily.TS6
            trimmed.startsWith("3.") -> TeamSpeakServerFamily.TS3
            else -> TeamSpeakServerFamily.NONE
        }
    }

    private fun majorVersion(version: String): Int? =
        version.trim().substringBefore('.').toIntOrNull()
}
