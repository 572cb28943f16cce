/*
 * Sorts channels alphabetically, ignoring case, by the name the session looks up from each
 * channel's ID rather than by a name field on the channel itself.
 */
package org.telnovio.teamtalkgo.ui

import dk.bearware.Channel

import java.util.Comparator
import java.util.Locale

import org.telnovio.teamtalkgo.tt.Session

class ChannelNameComparator<T>(private val session: Session) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            session.channelName((a as Channel).nChannelID).lowercase(Locale.ROOT),
            session.channelName((b as Channel).nChannelID).lowercase(Locale.ROOT)
        )
    }
}
