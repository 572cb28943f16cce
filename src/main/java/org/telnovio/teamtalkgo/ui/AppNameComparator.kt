/*
 * Sorts Pair elements by their first string, lowercased with the root locale, so letter case never
 * changes the order; the second value is ignored.
 */
package org.telnovio.teamtalkgo.ui

import java.util.Comparator
import java.util.Locale

class AppNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as Pair<String, Any>).first.lowercase(Locale.ROOT),
            (b as Pair<String, Any>).first.lowercase(Locale.ROOT)
        )
    }
}
