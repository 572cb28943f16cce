/*
 * Holds one entry of the message list and formats its clock time and the sentence read aloud.
 * System lines give the text and time, broadcasts name the sender, and other lines say "You" for
 * the user's own messages and mark encrypted ones.
 */
package org.telnovio.teamtalkgo.tt

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A single line in the messages list. */
data class ChatLine(
    val kind: LineKind,
    val fromId: Int,
    val fromName: String,
    val text: String,
    val mine: Boolean = false,
    /** The message was sent encrypted. */
    val encrypted: Boolean = false,
    val time: Long = System.currentTimeMillis(),
) {
    /**
     * Builds a new formatter on each call and uses the device's time zone.
     */
    fun timeText(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))

    /** The sentence read aloud for this line. */
    fun spoken(): String = when (kind) {
        LineKind.SYSTEM -> "$text, ${timeText()}"
        LineKind.BROADCAST -> "Broadcast from $fromName: $text, ${timeText()}"
        else -> {
            val who = if (mine) "You" else fromName
            val lock = if (encrypted) ", encrypted" else ""
            "$who: $text$lock, ${timeText()}"
        }
    }
}
