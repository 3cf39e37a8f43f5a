/*
 * Reports a fixed app version name, and NAME recomputes it on each read.
 */
package io.github.belnenor.protocol

object GtsAndroidVersion {
    val NAME: String
        get() = currentName()

    @JvmStatic
    fun currentName(): String = "2.9.9"
}
