/*
 * Sorts remote files by lowercased file name in reverse order.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator
import java.util.Locale

class FileNameDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // The arguments are passed in swapped order, and that swap is what reverses the sort.
        return compareValues(
            (b as RemoteFile).szFileName.lowercase(Locale.ROOT),
            (a as RemoteFile).szFileName.lowercase(Locale.ROOT)
        )
    }
}
