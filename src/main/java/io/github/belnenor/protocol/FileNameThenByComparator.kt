/*
 * Sorts remote file entries by the supplied comparator first, using a case-insensitive name
 * comparison only to break its ties.
 */
package io.github.belnenor.protocol

internal class FileNameThenByComparator(
    private val thenBy: Comparator<RemoteFileEntry>,
) : Comparator<RemoteFileEntry> {

    override fun compare(a: RemoteFileEntry, b: RemoteFileEntry): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) {
            return primary
        }
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
        return compareValues(
            a.name.lowercase(java.util.Locale.ROOT),
            b.name.lowercase(java.util.Locale.ROOT),
        )
    }
}
