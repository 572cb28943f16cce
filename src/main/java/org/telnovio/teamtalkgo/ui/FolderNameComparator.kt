/*
 * Sorts DocumentFile entries by lowercased name. An entry with no name compares as null, and
 * compareValues puts null before any named entry.
 */
package org.telnovio.teamtalkgo.ui

import androidx.documentfile.provider.DocumentFile

import java.util.Comparator
import java.util.Locale

class FolderNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as DocumentFile).name?.lowercase(Locale.ROOT),
            (b as DocumentFile).name?.lowercase(Locale.ROOT)
        )
    }
}
