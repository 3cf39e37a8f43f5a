/*
 * Orders bans newest first: comparing b's creation time against a's reverses the natural ascending
 * order.
 */
package io.github.belnenor.protocol

import java.util.Comparator

internal class BansByCreatedAtDescending<T> : Comparator<Ts3Ban> {
    override fun compare(
        a: Ts3Ban,
        b: Ts3Ban,
    ): Int {
        return compareValues(b.createdAtEpochMs, a.createdAtEpochMs)
    }
}
