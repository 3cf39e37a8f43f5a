/*
 * Checks whether trimmed input equals a fixed constant, case-sensitively.
 */
package io.github.belnenor.app.settings

object ThirdPartySoftwareUnlock {
    const val PASSWORD = "GTS"

    fun matches(input: String): Boolean = input.trim() == PASSWORD
}
