/*
 * Builds a comparator that uses the given one first and breaks its ties by comparing participants'
 * lowercased display names.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Participant
import kotlin.comparisons.compareValues

/** Falls back to a case-insensitive display-name comparison when [comparator] ties. */
internal fun <T : Any> DisplayNameThenComparator(comparator: Comparator<T>): Comparator<T> =
    Comparator { left, right ->
        val byKey = comparator.compare(left, right)
        if (byKey != 0) byKey else {
            // The cast runs only on ties, so a non-participant T fails only then.
            val leftName = (left as Ts3Participant).displayName.lowercase()
            val rightName = (right as Ts3Participant).displayName.lowercase()
            compareValues(leftName, rightName)
        }
    }
