/*
 * Sorts remote files by their upload time string, compared as plain text in ascending order.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.RemoteFile

import java.util.Comparator

class FileUploadTimeComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o as RemoteFile).szUploadTime, (o1 as RemoteFile).szUploadTime)
    }
}
