/*
 * Sorts map entries whose values are chat line lists so the conversation with the newest last line
 * comes first.
 */
package org.telnovio.teamtalkgo.ui

import java.util.Comparator

import org.telnovio.teamtalkgo.tt.ChatLine

class ChatLastTimeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // An empty list counts as time 0, so it sorts after any conversation that has lines.
        val right = (b as Map.Entry<*, List<ChatLine>>).value.lastOrNull()?.time ?: 0L
        val left = (a as Map.Entry<*, List<ChatLine>>).value.lastOrNull()?.time ?: 0L
        return compareValues(right, left)
    }
}
