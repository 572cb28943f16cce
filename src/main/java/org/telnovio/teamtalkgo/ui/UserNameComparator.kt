/*
 * Sorts users by the display name the session gives each of them, lowercased so case does not
 * affect the order. Both elements must be User objects.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.User

import java.util.Comparator
import java.util.Locale

import org.telnovio.teamtalkgo.tt.Session

class UserNameComparator<T>(private val session: Session) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            session.nameOf(a as User).lowercase(Locale.ROOT),
            session.nameOf(b as User).lowercase(Locale.ROOT)
        )
    }
}
