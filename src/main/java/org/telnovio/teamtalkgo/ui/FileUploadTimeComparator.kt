/*
 * Sorts remote files by their upload time string, compared as plain text in ascending order.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator

class FileUploadTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as RemoteFile).szUploadTime, (b as RemoteFile).szUploadTime)
    }
}
