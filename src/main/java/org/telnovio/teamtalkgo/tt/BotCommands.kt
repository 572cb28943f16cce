/*
 * Turns a private message into a lowercase command word and a trimmed argument, and builds the
 * help reply listing those commands. parse splits at the first whitespace character. isAdminCmd
 * compares the command exactly against the lowercase ADMIN set, so it expects a word that parse
 * has already lowercased.
 */
package org.telnovio.teamtalkgo.tt

/** Splits and describes the bot's PM commands. */
object BotCommands {

    /** Commands only an admin may use. */
    val ADMIN = setOf("cn", "cs", "rs", "q")

    /** One command and its argument. */
    data class Parsed(val cmd: String, val arg: String)

    /** Parse an incoming PM into the command and its argument. */
    fun parse(text: String): Parsed {
        val raw = text.trim()
        // Empty or whitespace-only input yields an empty command and an empty argument.
        if (raw.isEmpty()) return Parsed("", "")
        var space = -1
        for (i in raw.indices) {
            val c = raw[i]
            // Only space, newline, tab and carriage return separate the command from its argument.
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') { space = i; break }
        }
        // With no separator the whole text is the command, so "S" gives ("s", "").
        if (space < 0) return Parsed(raw.lowercase(), "")
        val cmd = raw.substring(0, space).lowercase()
        // The argument keeps its case and loses surrounding spaces, so "P  Ikaw by X" gives ("p",
        // "Ikaw by X").
        val arg = raw.substring(space + 1).trim()
        return Parsed(cmd, arg)
    }

    /**
     * The match is case-sensitive, so "Q" is not an admin command unless it is lowercased first.
     */
    fun isAdminCmd(cmd: String): Boolean = cmd in ADMIN

    /** The reply to the h command, optionally with the admin block. */
    fun help(nickname: String, admin: Boolean): String {
        val sb = StringBuilder()
        sb.append("PM these commands to $nickname. Example: p ikaw by eraserheads\n")
        sb.append("h: this help.\n")
        sb.append("p TITLE: play a song from YouTube. p alone: pause or resume.\n")
        sb.append("u LINK: play a YouTube link.\n")
        sb.append("s: stop.\n")
        sb.append("v 0 to 100: volume. Example: v 40.\n")
        sb.append("n: next. b: previous.\n")
        sb.append("now: what is playing.\n")
        sb.append("m: repeat off, all or one. sh: shuffle on or off.\n")
        sb.append("qa TITLE: add to the queue. ql: show the queue. qr N: remove number N. qc: clear the queue. qs: shuffle the queue.\n")
        sb.append("f: your saved songs. f add: save the song now playing. f N: play saved song N. f del N: remove saved song N.\n")
        sb.append("r: recently played. r N: play recent number N.\n")
        sb.append("jc: the bot joins your channel.")
        // The admin block starts with a newline because the last common line has none.
        if (admin) {
            sb.append("\nAdmin only:\n")
            sb.append("cn NAME: change the bot's name. cs MESSAGE: change the status. rs: restart the bot. q: stop the bot.")
        }
        return sb.toString()
    }
}
