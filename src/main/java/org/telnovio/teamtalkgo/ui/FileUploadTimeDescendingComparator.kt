/*
 * Sorts remote files by upload time text in reverse, by comparing the second argument against the
 * first.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator

class FileUploadTimeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as RemoteFile).szUploadTime, (a as RemoteFile).szUploadTime)
    }
}
