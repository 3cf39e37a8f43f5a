/*
 * Sorts directories ahead of files: comparing b's flag against a's puts true before false, and
 * entries of the same kind compare equal.
 */
package io.github.belnenor.protocol

import java.util.Comparator

internal class DirectoriesFirstComparator<T> : Comparator<RemoteFileEntry> {
    override fun compare(
        a: RemoteFileEntry,
        b: RemoteFileEntry,
    ): Int {
        return compareValues(b.isDirectory, a.isDirectory)
    }
}
