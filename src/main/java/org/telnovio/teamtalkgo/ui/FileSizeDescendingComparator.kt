/*
 * Sorts remote files largest first by swapping the arguments passed to compareValues.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator

class FileSizeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as RemoteFile).nFileSize, (a as RemoteFile).nFileSize)
    }
}
