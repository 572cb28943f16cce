/*
 * Sorts remote files by file name in ascending order, lowercased with the root locale so capital
 * letters never change the order.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator
import java.util.Locale

class FileNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as RemoteFile).szFileName.lowercase(Locale.ROOT),
            (b as RemoteFile).szFileName.lowercase(Locale.ROOT)
        )
    }
}
