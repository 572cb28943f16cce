/*
 * Runs one music bot: a TeamTalk client that connects to a configured server, logs in, joins a
 * channel and takes commands sent to it as private user messages to build a playlist it streams
 * into the channel. The service drives it from outside, calling tick() for due reconnects and
 * pump() to drain client events, which handle() sends on to the connection, login, user-cache,
 * text and media-status handlers. Searches and link resolution run on worker threads and post
 * their results back to svc.main, where a token check drops any stale result. Every visible change
 * goes through changed(), which refreshes the bot's own TeamTalk status and notifies the service.
 */
package org.telnovio.teamtalkgo.tt

import dk.bearware.AudioPreprocessor
import dk.bearware.AudioPreprocessorType
import dk.bearware.ClientEvent
import dk.bearware.Codec
import dk.bearware.EncryptionContext
import dk.bearware.MediaFileInfo
import dk.bearware.MediaFilePlayback
import dk.bearware.MediaFileStatus
import dk.bearware.SoundLevel
import dk.bearware.TTAudioPreprocessor
import dk.bearware.TTMessage
import dk.bearware.TeamTalk5Pro
import dk.bearware.TextMessage
import dk.bearware.TextMsgType
import dk.bearware.User
import dk.bearware.VideoCodec

import kotlin.concurrent.thread

import org.telnovio.teamtalkgo.CrashReport
import org.telnovio.teamtalkgo.data.BotEntry
import org.telnovio.teamtalkgo.data.ServerEntry

/**
 * One music bot: its own TeamTalk connection and playlist, streaming media
 * files to its channel.
 *
 * Searches and link lookups run on worker threads; their results are handed
 * back through the service's main handler.
 */
class Bot(val svc: TTService, entry: BotEntry) {

    /**
     * Read again by start(), tick(), login() and joinStartChannel(), so a replaced entry takes
     * effect on the next connection attempt.
     */
    var entry: BotEntry = entry

    val id get() = entry.id
    /**
     * Used both as the login nickname and in the help text.
     */
    val nick get() = entry.name.ifBlank { "Music Bot" }

    /**
     * One native client per bot; stop() closes it with closeTeamTalk().
     */
    val tt = TeamTalk5Pro()

    /**
     * Moves OFFLINE to CONNECTING in start() or scheduleReconnect(), then CONNECTED on connect
     * success, then IN_CHANNEL when the bot's own join event arrives; fail() sets ERROR. start()
     * does nothing unless the state is OFFLINE, so leaving ERROR takes restart().
     */
    var state = State.OFFLINE
        private set
    /**
     * Shown by statusLine() when the state is ERROR; otherwise it only holds the latest notice.
     */
    var lastNote = ""
        private set

    /**
     * Command id from doLoginEx(). CMD_SUCCESS or CMD_ERROR events carrying this id as their
     * source decide between joining a channel and a fatal login failure.
     */
    private var loginCmd = -1
    /**
     * User cache keyed by user id. User events fill it, userById() adds to it on a miss, and every
     * disconnect path clears it.
     */
    private val users = LinkedHashMap<Int, User>()
    /**
     * Parts of multi-part messages, keyed by the sender id as text, kept while bMore is set on
     * incoming parts.
     */
    private val partial = HashMap<String, StringBuilder>()

    // ---- playlist ----

    data class Item(val title: String, val url: String)
    enum class State { OFFLINE, CONNECTING, CONNECTED, IN_CHANNEL, ERROR }

    /**
     * index is -1 while nothing is selected, and current is then null.
     */
    val playlist = ArrayList<Item>()
    var index = -1
        private set
    var paused = false
        private set
    /**
     * The "m" command cycles this through off, all, one and back to off.
     */
    var repeat = "off"   // off | all | one
        private set
    var shuffle = false
        private set

    /**
     * Most recent first, one entry per URL, capped at 20 by rememberRecent().
     */
    private val recents = ArrayList<Item>()

    // ---- streaming state ----

    private var streaming = false
    /**
     * Both are copied from every media status event and set to 0 when play() starts an item.
     */
    var elapsedMs = 0
        private set
    var durationMs = 0
        private set

    // The title or query that is still being looked up.
    var resolving: String? = null
        private set
    /**
     * addAndPlay(), play() and stopPlaying() each bump this. A worker result posted back is
     * applied only if the token still matches, so only the newest request can start a track.
     * searchToken does the same for enqueue() alone.
     */
    private var resolveToken = 0
    private var searchToken = 0

    // ---- persistent channel status ----
    // Last status sent, so the status is only written when it changes.
    private var lastStatusMsg = "\u0000"
    /**
     * A real mode always carries the 0x1000 bit and so never equals -1, which makes the first
     * applyBotStatus() call always send.
     */
    private var lastStatusMode = -1

    /**
     * Epoch milliseconds at which tick() may retry; 0 means no retry is pending.
     */
    private var reconnectAt = 0L
    /**
     * Grows with each scheduled retry to lengthen the delay. A successful connect and restart()
     * reset it.
     */
    private var reconnectTries = 0
    /**
     * Set by stop(), by a failed login and by a kick. While it is set, scheduleReconnect() goes
     * OFFLINE and tick() does not reconnect.
     */
    private var manualStop = false
    // Consecutive tracks that failed to stream. Bounds the skip-on-error
    // chain so a stretch of dead links does not cycle the playlist.
    private var errorsInRow = 0
    /**
     * Own user id from the logged-in event; 0 when not logged in. reply() and applyBotStatus() do
     * nothing while it is 0, and tick() only reconnects then.
     */
    var myId = 0
        private set

    /**
     * The result of connect() only says whether the attempt began. Success or failure arrives
     * later through pump() as CON_SUCCESS or CON_FAILED. A connect that cannot even begin is
     * retried with backoff instead of failing.
     */
    fun start() {
        if (state != State.OFFLINE) return
        manualStop = false
        reconnectAt = 0L
        WebLinks.refreshInBackground(svc)
        YtDlpWorker.warm(svc)

        val e = entry.server
        if (e.host.isBlank()) { fail("No server is set for this bot."); return }
        // Drop any previous connection without tearing the instance down, then
        // hand it the encryption material before reconnecting.
        tt.disconnect()
        // A false result from setEncryptionContext() ends the start in ERROR before any connect.
        if (!setupEncryption(e)) { fail("Could not set up the encrypted connection."); return }

        state = State.CONNECTING
        lastNote = ""
        changed()
        if (!tt.connect(e.host, e.tcpPort, e.udpPort, 0, 0, e.encrypted)) {
            lastNote = "Could not start the connection."
            scheduleReconnect()
        }
    }

    /**
     * Write the certificate material for TLS into files and point the
     * instance's encryption context at them. Plain servers skip this.
     */
    private fun setupEncryption(e: ServerEntry): Boolean {
        if (!e.encrypted) return true
        // Files go under the app cache and are named per bot id, so bots do not overwrite each
        // other's material. They are rewritten on every start.
        val dir = java.io.File(svc.cacheDir, "botcerts").apply { mkdirs() }
        val ctx = EncryptionContext()
        if (e.caCert.isNotBlank()) ctx.szCAFile = writeCert(dir, "ca", e.caCert)
        if (e.clientCert.isNotBlank()) ctx.szCertificateFile = writeCert(dir, "cert", e.clientCert)
        if (e.clientKey.isNotBlank()) ctx.szPrivateKeyFile = writeCert(dir, "key", e.clientKey)
        ctx.bVerifyPeer = e.verifyPeer
        if (!ctx.bVerifyPeer) ctx.nVerifyDepth = -1
        // Only this result decides success. A blank certificate field just leaves that path unset.
        return tt.setEncryptionContext(ctx)
    }

    private fun writeCert(dir: java.io.File, name: String, pem: String): String {
        // Bot id 3 and name "key" give b3_key.pem.
        val f = java.io.File(dir, "b${entry.id}_$name.pem")
        f.writeText(pem)
        return f.absolutePath
    }

    /**
     * Full manual stop. manualStop blocks any pending or later reconnect, the instance is closed,
     * and session state is cleared, while playlist, index, repeat and shuffle stay. Posted worker
     * results are then dropped by their running check, because the state is OFFLINE.
     */
    fun stop() {
        manualStop = true
        reconnectAt = 0L
        try { tt.stopStreamingMediaFileToChannel() } catch (_: Exception) {}
        tt.disconnect()
        tt.closeTeamTalk()
        state = State.OFFLINE
        streaming = false
        paused = false
        resolving = null
        myId = 0
        users.clear()
        changed()
    }

    /**
     * Unlike stop(), keeps the instance open and does not set manualStop. Setting OFFLINE lets
     * start() pass its guard, and resetting reconnectTries makes the first retry delay 5 s again.
     */
    fun restart() {
        try { tt.stopStreamingMediaFileToChannel() } catch (_: Exception) {}
        tt.disconnect()
        state = State.OFFLINE
        streaming = false
        myId = 0
        users.clear()
        reconnectTries = 0
        start()
    }

    /**
     * Leaves the connection as it is. ERROR still counts as running.
     */
    private fun fail(msg: String) {
        state = State.ERROR
        lastNote = msg
        changed()
    }

    private fun scheduleReconnect() {
        // After a manual stop a failure ends OFFLINE rather than queueing a retry.
        if (manualStop) { state = State.OFFLINE; changed(); return }
        reconnectTries++
        // Back off between attempts so a downed server is not hammered.
        reconnectAt = System.currentTimeMillis() + minOf(reconnectTries, 6) * 5000L
        state = State.CONNECTING
        changed()
    }

    // ---- event pump ----

    /** Called by the service: reconnects once a retry is due. */
    fun tick(now: Long) {
        // "in 1..now" means a retry is pending and due. Clearing reconnectAt first allows one
        // attempt per schedule, and a failure to begin schedules the next one.
        if (reconnectAt in 1..now && !manualStop && myId == 0) {
            reconnectAt = 0
            try { tt.disconnect() } catch (_: Exception) {}
            val e = entry.server
            if (!tt.connect(e.host, e.tcpPort, e.udpPort, 0, 0, e.encrypted)) scheduleReconnect()
        }
    }

    /** Drain up to 200 pending client events; true if any were handled. */
    fun pump(): Boolean {
        var any = false
        // Qualified as the stdlib loop because the class has a property called repeat. The 200 cap
        // keeps one call from spinning on a busy connection, and the 0 timeout means getMessage()
        // never waits.
        kotlin.repeat(200) {
            val m = TTMessage()
            // Returns from pump() itself, since the loop body is inlined.
            if (!tt.getMessage(m, 0)) return any
            any = true
            handle(m)
        }
        return any
    }

    private fun handle(m: TTMessage) {
        when (m.nClientEvent) {
            ClientEvent.CLIENTEVENT_CON_SUCCESS -> {
                // Connect success resets the backoff and sends the login at once. The channel join
                // waits for the login command's success.
                state = State.CONNECTED; reconnectTries = 0
                login()
            }
            ClientEvent.CLIENTEVENT_CON_FAILED -> { lastNote = "Could not connect."; scheduleReconnect() }
            // Encryption error on the connection.
            15 -> fail("Encryption error.")
            ClientEvent.CLIENTEVENT_CON_LOST -> {
                try { tt.disconnect() } catch (_: Exception) {}
                // Drops everything tied to the old session, so replies and status updates stay off
                // until a new login sets myId.
                streaming = false; myId = 0; users.clear(); resolving = null
                lastNote = "Connection lost."; scheduleReconnect()
            }
            ClientEvent.CLIENTEVENT_CMD_ERROR -> {
                val msg = m.clienterrormsg?.szErrorMsg ?: "Error"
                // Only an error for the login command is fatal. It sets manualStop so no retry
                // follows; other command errors just become lastNote.
                if (m.nSource == loginCmd) {
                    fail("Login failed: $msg"); manualStop = true; tt.disconnect()
                } else lastNote = msg
                changed()
            }
            ClientEvent.CLIENTEVENT_CMD_SUCCESS -> {
                if (m.nSource == loginCmd) joinStartChannel()
            }
            ClientEvent.CLIENTEVENT_CMD_MYSELF_LOGGEDIN -> {
                // A new session has no status yet, so the next applyBotStatus() sends it.
                myId = m.nSource; state = State.CONNECTED; lastStatusMode = -1
            }
            ClientEvent.CLIENTEVENT_CMD_MYSELF_KICKED -> {
                lastNote = "The bot was kicked."; manualStop = true; stop()
            }
            ClientEvent.CLIENTEVENT_CMD_USER_LOGGEDIN,
            ClientEvent.CLIENTEVENT_CMD_USER_UPDATE,
            ClientEvent.CLIENTEVENT_CMD_USER_JOINED,
            ClientEvent.CLIENTEVENT_CMD_USER_LEFT -> {
                // A missing user ends handle() for this event.
                val u = m.user ?: return
                users[u.nUserID] = u
                // Left events also overwrite the cached user. Only the bot's own join moves the
                // state to IN_CHANNEL.
                if (u.nUserID == myId && m.nClientEvent == ClientEvent.CLIENTEVENT_CMD_USER_JOINED) {
                    state = State.IN_CHANNEL
                    changed()
                }
            }
            ClientEvent.CLIENTEVENT_CMD_USER_LOGGEDOUT -> {
                val u = m.user ?: return
                users.remove(u.nUserID)
            }
            ClientEvent.CLIENTEVENT_CMD_USER_TEXTMSG -> m.textmessage?.let(::onText)
            // Status of the media file being streamed.
            1060 -> m.mediafileinfo?.let(::onMediaStatus)
        }
    }

    private fun login() {
        val e = entry.server
        // doLoginEx() returns the command id, negative when the command could not be sent.
        loginCmd = tt.doLoginEx(nick, e.username, e.password, svc.prefs.clientName)
        if (loginCmd < 0) fail("Could not send the login.")
    }

    /**
     * Joins the configured channel path with its password when it resolves to an id above 0, and
     * otherwise falls back to the root channel with no password.
     */
    private fun joinStartChannel() {
        val e = entry.server
        val path = e.channel
        if (path.isNotBlank()) {
            val id = tt.getChannelIDFromPath(path)
            if (id > 0) { tt.doJoinChannelByID(id, e.channelPassword); return }
        }
        tt.doJoinChannelByID(tt.getRootChannelID(), "")
    }

    // ---- commands arrive as private messages ----

    private fun userById(id: Int): User? = users[id] ?: User().also { if (tt.getUser(id, it)) users[id] = it else return null }

    private fun onText(t: TextMessage) {
        // Only user-to-user messages are commands; channel and other types are ignored.
        if (t.nMsgType != TextMsgType.MSGTYPE_USER) return
        val fromId = t.nFromUserID
        val key = fromId.toString()
        if (t.bMore) {
            partial.getOrPut(key) { StringBuilder() }.append(t.szMessage)
            return
        }
        // With no stored parts the message stands alone. Parts "hel" (more) then "lo" give
        // "hello".
        val full = partial.remove(key)?.append(t.szMessage)?.toString() ?: t.szMessage ?: ""
        // Ignores the bot's own messages and blank text.
        if (fromId == myId || full.isBlank()) return
        try {
            command(fromId, full)
        } catch (e: Exception) {
            // A throwing command is reported and answered, so it cannot break the event loop in
            // pump().
            CrashReport.nonFatal("bot command", e)
            reply(fromId, "Sorry, that command failed.")
        }
    }

    private fun command(from: Int, text: String) {
        val (cmd, arg) = BotCommands.parse(text)
        // The admin check runs before dispatch, using the sender's cached or queried username and
        // nickname. An unknown sender is passed as nulls.
        if (BotCommands.isAdminCmd(cmd)) {
            val u = userById(from)
            if (!entry.isAdmin(u?.szUsername, u?.szNickname)) {
                reply(from, "That command is for the bot's admins only."); return
            }
        }
        when (cmd) {
            "h", "help", "?" -> {
                val u = userById(from)
                reply(from, BotCommands.help(nick, entry.isAdmin(u?.szUsername, u?.szNickname)))
            }
            "u" -> if (arg.isBlank()) reply(from, "Send u and a YouTube link.") else addAndPlay(from, arg)
            "s" -> { stopPlaying(); reply(from, "Stopped.") }
            "p" -> {
                // "p" with no text toggles pause while streaming; with text it searches or plays
                // like "u".
                if (arg.isBlank()) {
                    if (streaming) { pauseResume(); reply(from, if (paused) "Paused." else "Resumed.") }
                    else reply(from, "Send p and a song title. Example: p imagine by john lennon.")
                } else addAndPlay(from, arg)
            }
            "n" -> {
                if (playlist.isEmpty()) reply(from, "Nothing is in the queue.")
                else { next(); reply(from, "Next: ${current?.title ?: ""}.") }
            }
            "b" -> {
                if (playlist.isEmpty()) reply(from, "Nothing is in the queue.")
                else { previous(); reply(from, "Previous: ${current?.title ?: ""}.") }
            }
            "m" -> {
                // Any value other than off or all resets to off.
                repeat = when (repeat) { "off" -> "all"; "all" -> "one"; else -> "off" }
                reply(from, "Repeat: ${repeatText()}.")
            }
            "v" -> {
                val n = arg.toIntOrNull()
                // A number is clamped by setVolume(), so "v 150" gives 100.
                if (n == null) reply(from, "Volume is now $volume. Send v and a number from 0 to 100.")
                else { setVolume(n); reply(from, "Volume $volume.") }
            }
            "now" -> reply(from, nowText())
            "qa" -> { if (arg.isBlank()) reply(from, "Send qa and a song title to add to the queue.") else enqueue(from, arg) }
            "ql" -> reply(from, queueText())
            "qr" -> removeFromQueue(from, arg)
            "qc" -> { val keep = current; playlist.clear(); index = -1
                // Keeps the current item as the only entry at index 0 without touching the stream.
                // With no current item the queue ends empty at index -1.
                if (keep != null) { playlist.add(keep); index = 0 }
                reply(from, "Queue cleared.") }
            "qs" -> { shuffle = !shuffle; reply(from, if (shuffle) "Shuffle on." else "Shuffle off.") }
            "sh" -> { shuffle = !shuffle; reply(from, if (shuffle) "Shuffle on." else "Shuffle off.") }
            "f" -> favorite(from, arg)
            "r" -> recent(from, arg)
            "cn" -> if (arg.isBlank()) reply(from, "Send cn and the new name.")
                else { tt.doChangeNickname(arg.take(511)); entry.name = arg; svc.saveBot(entry); reply(from, "Name changed to $arg.") }
            "cs" -> { tt.doChangeStatus(0, arg.take(511)); reply(from, if (arg.isBlank()) "Status cleared." else "Status: $arg.") }
            "jc" -> joinCommanderChannel(from)
            "rs" -> { reply(from, "Restarting the bot."); restart() }
            "q" -> { reply(from, "Stopping the bot. Goodbye."); svc.main.postDelayed({ svc.stopBotById(entry.id) }, 400) }
            else -> reply(from, "I do not know that command. Send h for help.")
        }
    }

    /**
     * Checks run in order: nothing selected, a lookup in progress, stopped, then playing with
     * time. The item shown is index + 1, so index 1 of 5 reads "Item 2 of 5".
     */
    private fun nowText(): String {
        val c = current ?: return "Nothing is playing."
        if (resolving != null) return "Finding: $resolving."
        if (!streaming) return "Stopped. Last: ${c.title}."
        val time = if (durationMs > 0) "${MediaStreamer.fmt(elapsedMs)} of ${MediaStreamer.fmt(durationMs)}" else MediaStreamer.fmt(elapsedMs)
        return "${if (paused) "Paused: " else "Now playing: "}${c.title}, $time. " +
            "Item ${index + 1} of ${playlist.size}. Volume $volume. Repeat ${repeatText()}${if (shuffle) ", shuffle on" else ""}."
    }

    /**
     * Any unknown value reads as "off".
     */
    private fun repeatText() = when (repeat) { "all" -> "all"; "one" -> "one"; else -> "off" }

    /**
     * Numbered from 1, with the current index marked "(now)".
     */
    private fun queueText(): String {
        if (playlist.isEmpty()) return "The queue is empty."
        val sb = StringBuilder("Queue, ${playlist.size} songs:")
        playlist.forEachIndexed { i, it ->
            sb.append("\n${i + 1}. ").append(it.title).append(if (i == index) " (now)" else "")
        }
        return sb.toString()
    }

    private fun removeFromQueue(from: Int, arg: String) {
        val n = arg.toIntOrNull()
        // n is the 1-based number from queueText().
        if (n == null || n !in 1..playlist.size) { reply(from, "Send qr and the number from the queue list."); return }
        val removed = playlist.removeAt(n - 1)
        when {
            // Removing an item before the current one shifts the current one down. With index 3,
            // removing number 2 gives index 2, still the same item.
            n - 1 < index -> index--
            n - 1 == index -> {
                // The current item went away: stop it, or its lookup, instead of advancing.
                if (streaming || resolving != null) stopPlaying()
                // The next item slides into the slot but is not started. Removing the only item
                // gives coerceAtMost(-1), so index becomes -1.
                index = index.coerceAtMost(playlist.size - 1)
            }
        }
        reply(from, "Removed: ${removed.title}.")
        changed()
    }

    /**
     * Saved songs live in the bot entry and are persisted through saveBot() after each change.
     * Playing one appends a copy to the playlist.
     */
    private fun favorite(from: Int, arg: String) {
        val favs = entry.favorites
        when {
            arg.isBlank() -> {
                if (favs.isEmpty()) { reply(from, "No saved songs yet. While a song plays, send f add to save it."); return }
                val sb = StringBuilder("Saved songs, ${favs.size}:")
                favs.forEachIndexed { i, s -> sb.append("\n${i + 1}. ").append(s.title) }
                sb.append("\nSend f and a number to play one, or f del and a number to remove it.")
                reply(from, sb.toString())
            }
            arg.equals("add", true) -> {
                val c = current ?: run { reply(from, "Nothing is playing to save."); return }
                // Saving is keyed by URL, so saving twice stores one entry but still answers
                // "Saved".
                if (favs.none { it.url == c.url }) { favs.add(BotEntry.Song(c.title, c.url)); svc.saveBot(entry) }
                reply(from, "Saved: ${c.title}.")
            }
            arg.startsWith("del", true) -> {
                val n = arg.removePrefix("del").trim().toIntOrNull()
                if (n == null || n !in 1..favs.size) { reply(from, "Send f del and the number from the list."); return }
                val removed = favs.removeAt(n - 1); svc.saveBot(entry)
                reply(from, "Removed from saved: ${removed.title}.")
            }
            else -> {
                val n = arg.toIntOrNull()
                if (n == null || n !in 1..favs.size) {
                    reply(from, "Send f and a number from the saved list, f add, or f del N."); return
                }
                val s = favs[n - 1]
                enqueueAndPlay(Item(s.title, s.url))
                reply(from, "Playing saved: ${s.title}.")
            }
        }
    }

    /**
     * With no number it lists the recents; a number plays a copy appended to the playlist.
     */
    private fun recent(from: Int, arg: String) {
        if (recents.isEmpty()) { reply(from, "Nothing has played yet."); return }
        val n = arg.toIntOrNull()
        if (n == null) {
            val sb = StringBuilder("Recently played, ${recents.size}:")
            recents.forEachIndexed { i, r -> sb.append("\n${i + 1}. ").append(r.title) }
            sb.append("\nSend r and a number to play one again.")
            reply(from, sb.toString())
            return
        }
        if (n !in 1..recents.size) { reply(from, "Send r and a number from the list."); return }
        val r = recents[n - 1]
        enqueueAndPlay(Item(r.title, r.url))
        reply(from, "Playing: ${r.title}.")
    }

    private fun joinCommanderChannel(from: Int) {
        val u = userById(from)
        // The sender's channel comes from the cache or a client query. 0 means unknown or not in a
        // channel.
        val ch = u?.nChannelID ?: 0
        if (ch <= 0) { reply(from, "I cannot see your channel. Join a channel first."); return }
        if (ch == tt.myChannelID) { reply(from, "I am already in your channel."); return }
        tt.doJoinChannelByID(ch, "")
        reply(from, "Coming to your channel.")
    }

    /**
     * A pasted link plays at once. Other text sets resolving and bumps resolveToken, so an older
     * pending search or resolve is dropped when its result arrives.
     */
    private fun addAndPlay(from: Int, titleOrUrl: String) {
        // A pasted link plays as given; anything else is searched first.
        if (titleOrUrl.isLink()) {
            enqueueAndPlay(Item(titleOrUrl, titleOrUrl))
            reply(from, "Playing the link.")
            return
        }
        resolving = titleOrUrl
        changed()
        val token = ++resolveToken
        thread(name = "bot-play") {
            // The search runs off the main thread. A failed search must
            // still answer and clear state.
            val hit = try { WebLinks.resolveQuery(svc, titleOrUrl) } catch (_: Exception) { null }
            svc.main.post {
                // The result is dropped if a newer play, a stop or going offline happened
                // meanwhile.
                if (token != resolveToken || !running) return@post
                if (hit == null) {
                    resolving = null
                    reply(from, "I found nothing for: $titleOrUrl.")
                    changed()
                } else {
                    enqueueAndPlay(Item(hit.title ?: titleOrUrl, hit.pageUrl))
                    reply(from, "Playing: ${hit.title ?: titleOrUrl}.")
                }
            }
        }
    }

    /**
     * Uses its own searchToken, so queueing does not cancel a pending play search. A second "qa"
     * before the first finishes does drop the first result.
     */
    private fun enqueue(from: Int, titleOrUrl: String) {
        // Links are queued as given, without looking them up here.
        if (titleOrUrl.isLink()) {
            playlist.add(Item(titleOrUrl, titleOrUrl))
            reply(from, "Added to the queue.")
            changed()
            return
        }
        val token = ++searchToken
        thread(name = "bot-queue") {
            val hit = try { WebLinks.search(svc, titleOrUrl, 0, 1).firstOrNull() } catch (_: Exception) { null }
            svc.main.post {
                if (token != searchToken || !running) return@post
                if (hit == null) {
                    reply(from, "I found nothing for: $titleOrUrl.")
                    return@post
                }
                playlist.add(Item(hit.title, hit.url))
                reply(from, "Added to the queue: ${hit.title}. It is number ${playlist.size}.")
                changed()
                // If nothing is playing, start the new track straight away.
                if (!streaming && resolving == null) play(playlist.size - 1)
            }
        }
    }

    private fun String.isLink() = Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(trim())

    /**
     * New items always go to the end of the playlist, then play from there.
     */
    private fun enqueueAndPlay(item: Item) {
        playlist.add(item)
        play(playlist.size - 1)
    }

    // ---- playback ----

    private fun play(i: Int) {
        if (playlist.isEmpty()) return
        index = i.coerceIn(0, playlist.size - 1)
        val item = playlist[index]
        stopNative()
        val token = ++resolveToken
        resolving = item.title
        paused = false
        elapsedMs = 0; durationMs = 0
        rememberRecent(item)
        changed()
        // A direct file URL plays without being looked up first.
        if (!WebLinks.isPage(item.url) && !WebLinks.isReady(item.url)) {
            resolving = null
            // Links go through the local proxy; anything else is used as is.
            val source = if (item.url.isLink()) LinkProxy.local(item.url) else item.url
            startNative(item, source)
            return
        }
        thread(name = "bot-resolve") {
            val audio = try { WebLinks.resolve(svc, item.url) } catch (_: Exception) { null }
            svc.main.post {
                if (token != resolveToken || !running) return@post
                resolving = null
                if (audio == null) {
                    lastNote = "Could not get the audio of ${item.title}."
                    changed()
                    skipAfterError()
                    return@post
                }
                // A bare link takes the resolved title as its name.
                val audioTitle = audio.title
                // Only an item whose title is its own URL takes the resolved title.
                val titled = if (!audioTitle.isNullOrBlank() && item.title == item.url) item.copy(title = audioTitle) else item
                // The identity check makes sure the slot still holds this exact item; otherwise
                // only the stream uses the new title.
                if (playlist.getOrNull(index) === item) playlist[index] = titled
                startNative(titled, LinkProxy.local(audio.url, audio.headers))
            }
        }
    }

    /** Start streaming the item's source to the channel. */
    private fun startNative(item: Item, path: String) {
        // NO_CODEC streams audio only.
        val c = VideoCodec().apply { nCodec = Codec.NO_CODEC }
        // A stream that fails to start counts toward the error chain just like a dead link.
        if (!tt.startStreamingMediaFileToChannel(path, playback(0, false), c)) {
            lastNote = "Could not stream ${item.title}."
            changed()
            skipAfterError()
            return
        }
        // Set at once, before the started status event arrives.
        streaming = true
        paused = false
        changed()
        // Prefetch the next item while this one streams.
        prepareNext()
    }

    /** Prefetch the next page link (wrapping when repeat is all) in the background. */
    private fun prepareNext() {
        // Looks at index + 1, or wraps to item 0 when repeat is all. Shuffle is not considered,
        // and only page links are prefetched.
        val next = playlist.getOrNull(index + 1)?.url
            ?: if (repeat == "all") playlist.getOrNull(0)?.url else null
        if (next != null && WebLinks.isPage(next)) WebLinks.prefetch(svc, listOf(next))
    }

    private fun playback(offsetMs: Int, pause: Boolean): MediaFilePlayback {
        val p = MediaFilePlayback()
        p.uOffsetMSec = offsetMs
        p.bPaused = pause
        val pre = TTAudioPreprocessor()
        // Gain scales linearly with volume, and multiplying before dividing keeps integer math
        // from truncating: volume 50 gives half of SOUND_GAIN_DEFAULT, 0 gives 0.
        pre.nGainLevel = SoundLevel.SOUND_GAIN_DEFAULT * volume / 100
        pre.bMuteLeftSpeaker = false
        pre.bMuteRightSpeaker = false
        val ap = AudioPreprocessor()
        ap.nPreprocessor = AudioPreprocessorType.TEAMTALK_AUDIOPREPROCESSOR
        ap.ttpreprocessor = pre
        p.audioPreprocessor = ap
        return p
    }

    /**
     * Applies the current paused flag and volume to the running stream. Both callers pass -1 as
     * the offset.
     */
    private fun update(offsetMs: Int) {
        val c = VideoCodec().apply { nCodec = Codec.NO_CODEC }
        tt.updateStreamingMediaFileToChannel(playback(offsetMs, paused), c)
    }

    // ---- controls ----

    fun pauseResume() {
        // With nothing streaming it restarts the current item from the start, or item 0 when index
        // is -1.
        if (!streaming) {
            if (playlist.isNotEmpty()) play(index.coerceAtLeast(0))
            return
        }
        paused = !paused
        update(-1)
        changed()
    }

    /**
     * Loaded from the entry and clamped to 0..100. setVolume() writes it back and saves.
     */
    private var volumeLevel = entry.volume.coerceIn(0, 100)
    val volume get() = volumeLevel

    /**
     * Persists at once and, while streaming, applies the new gain live through update().
     */
    fun setVolume(p: Int) {
        volumeLevel = p.coerceIn(0, 100)
        entry.volume = volumeLevel
        svc.saveBot(entry)
        if (streaming) update(-1)
        changed()
    }

    val current: Item? get() = playlist.getOrNull(index)

    /**
     * Shuffle picks a random index other than the current one; a size above 1 guarantees that loop
     * ends. Going past the end wraps only when repeat is all, and "one" is handled by
     * onMediaStatus().
     */
    fun next() {
        if (playlist.isEmpty()) return
        val n = when {
            shuffle && playlist.size > 1 -> generateSequence { playlist.indices.random() }
                .first { it != index }
            else -> index + 1
        }
        if (n >= playlist.size) {
            if (repeat == "all") play(0) else stopPlaying()
        } else play(n)
    }

    /**
     * Always wraps from the first item, or from index -1, to the last, whatever repeat is set to.
     */
    fun previous() {
        if (playlist.isEmpty()) return
        play(if (index <= 0) playlist.size - 1 else index - 1)
    }

    fun stopPlaying() {
        // Bumping the token cancels any pending resolve so it cannot start later. Playlist and
        // index stay.
        resolveToken++
        resolving = null
        stopNative()
        streaming = false
        paused = false
        changed()
    }

    private fun stopNative() {
        try { tt.stopStreamingMediaFileToChannel() } catch (_: Exception) {}
    }

    /** Move on after a dead track, bounded by one lap of the playlist. */
    private fun skipAfterError() {
        // errorsInRow resets on a started or finished stream. With three dead items it goes 1,
        // then next; 2, then next; 3, which is not below 3, so it stops. A one-item playlist stops
        // at once.
        errorsInRow++
        if (errorsInRow < playlist.size && playlist.size > 1) next()
        else {
            // Everything in reach is dead: stop instead of cycling the bad
            // links without end.
            errorsInRow = 0
            streaming = false
            changed()
        }
    }

    private fun rememberRecent(item: Item) {
        // Drops any older entry for the same URL, then puts this one first.
        recents.removeAll { it.url == item.url }
        recents.add(0, item)
        while (recents.size > 20) recents.removeAt(recents.size - 1)
    }

    // ---- stream status ----

    private fun onMediaStatus(info: MediaFileInfo) {
        // Time fields are taken from every status event, whatever its kind.
        elapsedMs = info.uElapsedMSec
        durationMs = info.uDurationMSec
        when (info.nStatus) {
            MediaFileStatus.MFS_STARTED -> { errorsInRow = 0; streaming = true; changed() }
            MediaFileStatus.MFS_FINISHED -> {
                errorsInRow = 0; streaming = false
                // Repeat one replays the same index; otherwise next() decides between wrapping,
                // advancing and stopping.
                if (repeat == "one") play(index) else next()
            }
            MediaFileStatus.MFS_ERROR -> {
                streaming = false
                lastNote = "Streaming failed: ${current?.title ?: ""}."
                // Move on to the next item.
                skipAfterError()
            }
            // An aborted stream, as when play() or stopPlaying() stops it, only clears the flag
            // and never advances.
            MediaFileStatus.MFS_ABORTED -> { streaming = false; changed() }
        }
    }

    // ---- UI actions ----

    fun playFromUi(query: String) = addAndPlay(0, query)
    fun enqueueFromUi(query: String) = enqueue(0, query)

    // ---- messaging ----

    private fun reply(userId: Int, text: String) {
        // Nothing goes out before login or to an invalid user id.
        if (text.isBlank() || myId <= 0 || userId <= 0) return
        for ((i, part) in splitForTT(text).withIndex()) {
            val m = TextMessage().apply {
                nMsgType = TextMsgType.MSGTYPE_USER
                nToUserID = userId
                szMessage = part
                // Every part but the last is marked bMore, so the receiver joins them as onText()
                // does.
                bMore = i < splitForTT(text).lastIndex
            }
            tt.doTextMessage(m)
        }
    }

    /**
     * Cuts text into pieces of at most 511 characters, so 1200 characters give 511, 511 and 178. A
     * cut that would end on a high surrogate moves back one character, keeping the pair together
     * in the next piece.
     */
    private fun splitForTT(text: String): List<String> {
        val max = 511
        if (text.length <= max) return listOf(text)
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            var end = (i + max).coerceAtMost(text.length)
            if (end < text.length && Character.isHighSurrogate(text[end - 1])) end--
            out.add(text.substring(i, end)); i = end
        }
        return out
    }

    // ---- reporting ----

    val running get() = state != State.OFFLINE

    /**
     * ERROR shows lastNote. IN_CHANNEL shows a lookup first, then paused or playing, and otherwise
     * waiting.
     */
    fun statusLine(): String = when (state) {
        State.OFFLINE -> "Stopped"
        State.CONNECTING -> "Connecting to $serverName"
        State.CONNECTED -> "Logging in"
        State.ERROR -> "Error: $lastNote"
        State.IN_CHANNEL -> when {
            resolving != null -> "Finding: ${resolving}"
            streaming && paused -> "Paused: ${current?.title ?: ""}"
            streaming -> "Playing: ${current?.title ?: ""}"
            else -> "Ready, waiting for commands"
        }
    }

    /**
     * Falls back to the host when the server has no name.
     */
    val serverName: String get() = entry.server.name.ifBlank { entry.server.host }

    /**
     * Every visible change passes through here, updating both the TeamTalk status and the service.
     */
    private fun changed() {
        applyBotStatus()
        svc.botChanged(this)
    }

    /** Put the bot's state on its TeamTalk status line, flagged as streaming while it plays. */
    private fun applyBotStatus() {
        // Only while logged in, since the status belongs to the session.
        if (myId <= 0 || state == State.OFFLINE) return
        val doing = streaming && current != null
        val text = when {
            resolving != null -> "Finding music, please wait"
            doing -> (if (paused) "Paused: " else "Playing: ") + (current?.title ?: "")
            else -> "Send \"h\" for help"
        }.let { if (it.length > 511) it.take(511) else it }
        // The 0x1000 bit is always present; 2048 is added only while actually playing, not paused
        // and not looking up.
        val mode = 0x1000 or
            (if (doing && !paused) 2048 else 0)
        // Skips the command when neither text nor mode changed, since changed() runs on nearly
        // every step.
        if (text != lastStatusMsg || mode != lastStatusMode) {
            lastStatusMsg = text; lastStatusMode = mode
            try { tt.doChangeStatus(mode, text) } catch (_: Exception) {}
        }
    }
}
