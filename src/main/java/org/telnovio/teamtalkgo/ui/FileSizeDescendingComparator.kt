/*
 * Sorts remote files largest first by swapping the arguments passed to compareValues.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator

class FileSizeDescendingComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o1 as RemoteFile).nFileSize, (o as RemoteFile).nFileSize)
    }
}
