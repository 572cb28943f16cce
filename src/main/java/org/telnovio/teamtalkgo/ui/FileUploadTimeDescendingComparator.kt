/*
 * Sorts remote files by upload time text in reverse, by comparing the second argument against the
 * first.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator

class FileUploadTimeDescendingComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o1 as RemoteFile).szUploadTime, (o as RemoteFile).szUploadTime)
    }
}
