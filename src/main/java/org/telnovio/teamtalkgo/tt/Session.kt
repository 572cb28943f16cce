/*
 * Mirrors one TeamTalk server connection on the client: channels, users, files, transfers, chat,
 * private messages, accounts and bans, all filled from events the SDK queues. The owner calls pump
 * often to drain those events through handle, which updates the maps and state and then notifies
 * svc. It also calls tick to fire scheduled reconnects and expire typing markers. The flow runs in
 * order: connect starts the attempt, the connected event sends the login, and the login command's
 * success runs afterLogin to fetch properties, open sound output, set status and join a channel.
 * Outgoing text is split into chunks and incoming chunks are rejoined, and private messages go
 * through e2e when a secure session exists.
 */
package org.telnovio.teamtalkgo.tt

import android.os.Build

import dk.bearware.BannedUser
import dk.bearware.Channel
import dk.bearware.ChannelType
import dk.bearware.ClientEvent
import dk.bearware.ClientFlag
import dk.bearware.ClientStatistics
import dk.bearware.EncryptionContext
import dk.bearware.FileTransfer
import dk.bearware.IntPtr
import dk.bearware.RemoteFile
import dk.bearware.ServerProperties
import dk.bearware.ServerStatistics
import dk.bearware.SoundLevel
import dk.bearware.StreamType
import dk.bearware.Subscription
import dk.bearware.TTMessage
import dk.bearware.TeamTalk5Pro
import dk.bearware.TeamTalkBase
import dk.bearware.TextMessage
import dk.bearware.TextMsgType
import dk.bearware.User
import dk.bearware.UserAccount
import dk.bearware.UserRight
import dk.bearware.UserState
import dk.bearware.UserType

import java.io.File

import kotlin.math.min

import org.telnovio.teamtalkgo.CrashReport
import org.telnovio.teamtalkgo.data.ServerEntry

/**
 * All live state for one open server session, fed by TeamTalk events.
 */
class Session(val svc: TTService, var entry: ServerEntry, val sid: Int) {
    /**
     * One SDK instance per session; every query and command in this class goes through it, and
     * close ends it.
     */
    val tt = TeamTalk5Pro()

    /**
     * Only this class moves it: CONNECTING in connect, CONNECTED and LOGGED_IN from events,
     * DISCONNECTED on failure, loss or disconnect. Several getters return neutral values unless it
     * is LOGGED_IN.
     */
    var state: State = State.DISCONNECTED; private set

    /**
     * Keyed by channel id and filled from channel events; subChannels sorts its own view by name.
     */
    val channels = LinkedHashMap<Int, Channel>()
    /**
     * Keyed by user id; each entry is replaced whole by the latest User from an event or from
     * refreshUser.
     */
    val users = LinkedHashMap<Int, User>()
    /**
     * Keyed by file id and merged into by loadFiles; myFiles filters by the current channel, and
     * the map is cleared on every own channel change.
     */
    val files = LinkedHashMap<Int, RemoteFile>()
    /**
     * Live transfers by id; an entry is dropped once the transfer event reports one of the
     * finishing statuses.
     */
    val transfers = LinkedHashMap<Int, FileTransfer>()

    /** Channel and broadcast messages. */
    val chat = ArrayList<ChatLine>()

    /** Private messages held per user id. */
    val pms = LinkedHashMap<Int, MutableList<ChatLine>>()
    /**
     * Unread private message count per user id, raised in receivePm only while that chat is not
     * open.
     */
    val unread = HashMap<Int, Int>()

    /**
     * The listing flag is set by listAccounts and dropped when the server signals that command
     * processing has ended.
     */
    val accounts = ArrayList<UserAccount>(); var accountsListing = false
    /**
     * Filled with one entry per ban event while bansListing is true; listBans clears it first.
     */
    val bans = ArrayList<BannedUser>(); var bansListing = false

    /**
     * Maps a user id to the epoch millisecond at which their typing marker lapses. It is set 6000
     * ms ahead on typing-on and removed on typing-off, on a received private message, or by tick
     * once that time has passed.
     */
    val typingUntil = HashMap<Int, Long>()

    /** Users selected for a channel move. */
    val selectedForMove = LinkedHashSet<Int>()

    /** Encrypted PM sessions, one per user. */
    val e2e = E2E()
    /**
     * startE2E adds the user here before sending the hello.
     */
    val wantE2E = HashSet<Int>()

    /**
     * Replaced by the server-properties event and refreshed in afterLogin; title falls back to the
     * entry name while its name is blank.
     */
    var server: ServerProperties = ServerProperties()
    var serverStats: ServerStatistics? = null
    var myAccount: UserAccount = UserAccount()
    /**
     * Our own user id, set by the logged-in event and reset to 0 by clearState; ensureHearOwnMedia
     * treats 0 or less as not logged in.
     */
    var myId: Int = 0

    /**
     * Set only when the login command itself succeeds, so users already online during our login
     * are not announced as logging in.
     */
    private var loginDone = false
    /**
     * While true, afterLogin joins no channel and user events go to svc.monitorLine; joinChannel
     * turns it off.
     */
    var monitor = false

    /** Set by an explicit disconnect so auto-reconnect does not fight the user. */
    var manualDisconnect = false

    /** Per-server mute of incoming audio. */
    var speakersMuted = false

    /**
     * disconnect clears both flags, so a manual disconnect leaves them false for the next connect.
     */
    var voxAfterReconnect = false
    var txAfterReconnect = false

    /**
     * Epoch milliseconds for the next automatic connect; 0 means none is scheduled.
     */
    var reconnectAt: Long = 0
    /**
     * Raised by each scheduled reconnect and reset to 0 on a successful connect, so the backoff
     * grows across repeated failures.
     */
    private var reconnectTries = 0

    /**
     * Completion handlers by command id. cmd registers them, and the success or error event for
     * that id removes each one once. clearState drops any still pending.
     */
    private val callbacks = HashMap<Int, (Boolean, String) -> Unit>()
    /**
     * Text chunks waiting for their final part, keyed as built in onText.
     */
    private val partial = HashMap<String, StringBuilder>()

    /**
     * Command id of the pending login, so its success or error can be told apart from other
     * commands; -1 when none is pending.
     */
    private var loginCmd = -1
    /**
     * Password of the latest join attempt; rememberChannel saves it as the last channel's
     * password.
     */
    private var joinPassword = ""

    enum class State { DISCONNECTED, CONNECTING, CONNECTED, LOGGED_IN }

    // identity

    val title: String get() = server.szServerName?.takeIf { it.isNotBlank() } ?: entry.name
    /**
     * Uses the entry name, or the title when that is blank, and appends " server" unless the word
     * is already there in any case; for example "Lobby" becomes "Lobby server".
     */
    val monitorName: String get() {
        val n = entry.name.ifBlank { title }
        return if (n.contains("server", true)) n else "$n server"
    }

    /**
     * Returns 0 when not logged in, so channel-scoped lookups and sends then target channel 0.
     */
    val myChannelId: Int get() = if (state == State.LOGGED_IN) tt.getMyChannelID() else 0
    val myChannel: Channel? get() = channels[myChannelId]
    val me: User? get() = users[myId]
    /**
     * Admins pass every check in hasRight and isOp whatever their rights bits.
     */
    val isAdmin: Boolean get() = myAccount.uUserType and UserType.USERTYPE_ADMIN != 0
    fun hasRight(r: Int): Boolean = isAdmin || myAccount.uUserRights and r != 0
    fun isOp(chanId: Int = myChannelId): Boolean = isAdmin || tt.isChannelOperator(myId, chanId)

    /**
     * Uses the username when the showUsernames pref is on and the nickname otherwise. A blank
     * choice falls back to the nickname, then to "User" plus the id, such as "User 7".
     */
    fun nameOf(u: User?): String {
        if (u == null) return "Unknown"
        return (if (svc.prefs.showUsernames) u.szUsername else u.szNickname)?.takeIf { it.isNotBlank() }
            ?: u.szNickname?.takeIf { it.isNotBlank() } ?: "User ${u.nUserID}"
    }

    fun nameOf(id: Int): String = nameOf(users[id])

    /**
     * The root is matched by id first, so it reads as Root channel whatever name is stored for it.
     */
    fun channelName(id: Int): String = when {
        id == tt.getRootChannelID() -> "Root channel"
        else -> channels[id]?.szName ?: "Unknown channel"
    }

    fun channelPath(id: Int): String = tt.getChannelPath(id) ?: ""

    fun usersIn(chanId: Int): List<User> = users.values.filter { it.nChannelID == chanId }

    /**
     * Leaves out any channel whose parent id equals its own id, and sorts the rest by name without
     * regard to case.
     */
    fun subChannels(parent: Int): List<Channel> = channels.values
        .filter { it.nParentID == parent && it.nChannelID != parent }
        .sortedBy { it.szName.lowercase() }

    fun usersOnServer(): Int = users.size

    /** Last sampled ping and byte counters. */
    private var lastPing = -1
    /**
     * UDP byte totals from the last successful sample; they keep their values while not logged in.
     */
    var rxBytes = 0L
        private set
    var txBytes = 0L
        private set

    /** Sample the current ping and byte counters into the cached fields. */
    fun samplePing() {
        // Resetting here means that after a new login pingMs reports -1 until the first fresh
        // sample.
        if (state != State.LOGGED_IN) {
            lastPing = -1
            return
        }
        val s = ClientStatistics()
        // A failed read leaves all the cached values as they were.
        if (!tt.getClientStatistics(s)) return
        // The UDP ping, with the TCP ping as the fallback; a negative value keeps the last sample.
        val udp = s.nUdpPingTimeMs
        val ping = if (udp >= 0) udp else s.nTcpPingTimeMs
        if (ping >= 0) lastPing = ping
        rxBytes = s.nUdpBytesRecv
        txBytes = s.nUdpBytesSent
    }

    /** Server ping in ms, or -1 when not connected. */
    fun pingMs(): Int = if (state == State.LOGGED_IN) lastPing else -1

    // connection

    fun connect(): Boolean {
        // A new connect clears the manual flag, so a later loss may auto-reconnect again.
        manualDisconnect = false
        // Any existing connection is dropped first, so this also serves as the reconnect path from
        // tick.
        tt.disconnect()
        // Certificates must be in place before connecting; on failure no attempt is made and no
        // retry is scheduled.
        if (!setupEncryption()) {
            svc.sysLine(this, "Could not set up the encrypted connection.")
            return false
        }
        state = State.CONNECTING
        svc.changed(this)
        // A true result only means the attempt started; success or failure arrives later as an
        // event through pump.
        val ok = tt.connect(
            entry.host, entry.tcpPort, entry.udpPort,
            0, 0,
            entry.encrypted
        )
        if (!ok) {
            state = State.DISCONNECTED
            svc.sysLine(this, "Could not start the connection to ${entry.host}.")
            // A refused start is retried like a failed connect, subject to the auto-reconnect
            // pref.
            scheduleReconnect()
        }
        return ok
    }

    private fun setupEncryption(): Boolean {
        // Plain connections need no context and always succeed here.
        if (!entry.encrypted) return true
        val dir = File(svc.cacheDir, "certs").apply { mkdirs() }
        val ctx = EncryptionContext()
        if (entry.caCert.isNotBlank()) ctx.szCAFile = writePem(dir, "ca", entry.caCert)
        if (entry.clientCert.isNotBlank()) ctx.szCertificateFile = writePem(dir, "cert", entry.clientCert)
        if (entry.clientKey.isNotBlank()) ctx.szPrivateKeyFile = writePem(dir, "key", entry.clientKey)
        ctx.bVerifyPeer = entry.verifyPeer
        // With peer verification off, the depth is set to -1 as well.
        if (!ctx.bVerifyPeer) ctx.nVerifyDepth = -1
        return tt.setEncryptionContext(ctx)
    }

    /** The SDK only takes certificates by file path, so embedded PEM is materialised in cache each connect. */
    private fun writePem(dir: File, kind: String, content: String): String {
        // Files are named by session id and kind, so each session overwrites only its own files on
        // every connect.
        val f = File(dir, "s${sid}_$kind.pem")
        f.writeText(content)
        return f.absolutePath
    }

    fun disconnect() {
        // Set first so events arriving afterwards do not schedule a reconnect.
        manualDisconnect = true
        reconnectAt = 0
        voxAfterReconnect = false
        txAfterReconnect = false
        // remember where we were so an explicit rejoin lands here
        if (state == State.LOGGED_IN) rememberChannel()
        tt.disconnect()
        tt.closeSoundInputDevice()
        tt.closeSoundOutputDevice()
        // Runs after rememberChannel so the channel path could still be read. It empties every
        // mirror, drops pending callbacks and partial text, and resets the login markers.
        clearState()
        state = State.DISCONNECTED
        svc.changed(this)
    }

    fun close() {
        // disconnect saves the channel and clears state before closeTeamTalk shuts the SDK
        // instance.
        disconnect()
        tt.closeTeamTalk()
    }

    private fun clearState() {
        channels.clear(); users.clear(); files.clear(); transfers.clear()
        accounts.clear(); bans.clear(); callbacks.clear(); partial.clear()
        selectedForMove.clear(); e2e.clear(); typingUntil.clear()
        myId = 0; loginCmd = -1; loginDone = false
    }

    private fun scheduleReconnect() {
        // No retry follows an explicit disconnect, a server kick or a failed login (all set
        // manualDisconnect), or when the pref is off.
        if (manualDisconnect || !svc.prefs.autoReconnect) return
        // The delay grows by 5 s per try and is capped at six steps: try 1 waits 5000 ms, try 3
        // waits 15000 ms, and try 6 or later waits 30000 ms.
        reconnectTries++
        val delay = (5000L * min(reconnectTries, 6))
        reconnectAt = System.currentTimeMillis() + delay
        svc.changed(this)
    }

    fun tick(now: Long) {
        // The range 1..now excludes 0, the unset value, and waits until the time has come; a
        // session that is not disconnected is not reconnected.
        if (reconnectAt in 1..now && state == State.DISCONNECTED) {
            reconnectAt = 0
            svc.sysLine(this, "Reconnecting to ${entry.name}.")
            connect()
        }
        // expire typing indicators
        if (typingUntil.isNotEmpty()) {
            // Removes entries whose deadline has passed, using the iterator so removal during the
            // walk is allowed.
            val iter = typingUntil.entries.iterator()
            while (iter.hasNext()) if (iter.next().value < now) iter.remove()
        }
    }

    // login flow

    private fun login() {
        val p = svc.prefs
        // The entry's nickname wins over the global one when it is not blank.
        val nick = entry.nickname.ifBlank { p.nickname }
        // When exposeAndroid is on, the Android release is appended in parentheses to the client
        // name.
        val client = p.clientName.let { if (p.exposeAndroid) "$it (Android ${Build.VERSION.RELEASE})" else it }
        // Only the command id is kept; the outcome arrives later as a success or error event
        // matched against loginCmd.
        loginCmd = tt.doLoginEx(nick, entry.username, entry.password, client)
        // A negative id means the command was not sent; no callback or retry follows.
        if (loginCmd < 0) svc.sysLine(this, "Could not send the login.")
    }

    /**
     * Called only from the success event of the login command.
     */
    private fun afterLogin() {
        // properties and an account fetch precede joining
        tt.getServerProperties(server)
        tt.getMyUserAccount(myAccount)

        // Output is opened here, after login, rather than in connect.
        initSoundOutput()

        // applyStatus does nothing unless state is already LOGGED_IN.
        applyStatus()

        // In monitor mode the flow stops here and no channel is joined.
        if (monitor) {
            svc.sysLine(this, "Monitoring ${monitorName}. You are in no channel.")
            if (!hasRight(UserRight.USERRIGHT_VIEW_ALL_USERS)) {
                svc.sysLine(this, "This account may not see all users on this server, so the monitor can miss people.")
            }
            return
        }

        // the entry's channel first, then the last channel when that is wanted
        var chan = ""
        var pass = ""
        if (entry.channel.isNotBlank()) {
            chan = entry.channel
            pass = entry.channelPassword
        }
        // The last channel overrides the entry's channel when either the entry or the global pref
        // asks for it, and only if one was recorded.
        if (entry.joinLastChannel || svc.prefs.joinLastChannel) {
            if (entry.lastChannel.isNotBlank()) {
                chan = entry.lastChannel
                pass = entry.lastChannelPassword
            }
        }
        var joined = false
        if (chan.isNotBlank()) {
            // The path is resolved against the server's current channel tree; an id of 0 or less
            // counts as not found and falls through to the root rule.
            val id = tt.getChannelIDFromPath(chan)
            if (id > 0) {
                joinChannel(id, pass)
                joined = true
            }
        }
        // Fall back to root only when auto-join is on.
        if (!joined && svc.prefs.autoJoinRoot) {
            // The root is joined with an empty password.
            joinChannel(tt.getRootChannelID(), "")
        }
    }

    /** Open the default sound output device unless one is already open, then apply the speaker settings. */
    fun initSoundOutput() {
        // The ready flag is tested so an output device that is already open is not opened twice.
        if (tt.getFlags() and ClientFlag.CLIENT_SNDOUTPUT_READY == 0) {
            tt.initSoundOutputDevice(0)
        }
        // Speaker settings are applied every time, whether or not a device was just opened.
        svc.applySpeakers(this)
    }

    /** Set or clear our status bits. */
    fun applyStatus() {
        // Calls made before login are dropped; afterLogin calls it again once logged in.
        if (state != State.LOGGED_IN) return
        val p = svc.prefs
        // Gender and streaming bits are ORed into the service's current mode and are never cleared
        // from it here.
        var mode = svc.statusMode
        // gender bits: female, male, neutral
        mode = mode or when (p.gender) {
            "female" -> 0x100
            "male" -> 0
            else -> 0x1000
        }
        // streaming a media file
        if (svc.media.isStreaming(this)) mode = mode or 0x800
        // The auto-away text wins while away and non-blank, then the entry's status, then the
        // global one; for example, away with a blank auto-away text uses the entry's message.
        val msg = when {
            svc.isAway() && p.autoAwayMsg.isNotBlank() -> p.autoAwayMsg
            entry.statusMsg.isNotBlank() -> entry.statusMsg
            else -> p.statusMsg
        }
        tt.doChangeStatus(mode, msg)
    }

    // commands with callbacks

    fun cmd(id: Int, done: ((Boolean, String) -> Unit)? = null): Int {
        // A negative id means the SDK did not send the command, so the handler runs at once with
        // false and is never stored. On success a null handler stores nothing, and an error for
        // that id then goes to sysLine.
        if (id < 0) done?.invoke(false, "The command could not be sent. Are you connected?")
        else if (done != null) callbacks[id] = done
        // The id is returned unchanged, including a negative one.
        return id
    }

    // actions

    fun joinChannel(chanId: Int, password: String, done: ((Boolean, String) -> Unit)? = null) {
        if (monitor) {
            monitor = false // joining a channel ends monitor mode
            svc.sysLine(this, "Monitor mode off. Joining as a normal user.")
        }
        // Stored before the result is known, so a failed join still replaces the password that
        // rememberChannel would save.
        joinPassword = password
        cmd(tt.doJoinChannelByID(chanId, password), done)
    }

    fun rememberChannel() {
        val id = myChannelId
        // Nothing is saved when not logged in or not in a channel.
        if (id <= 0) return
        entry.lastChannel = channelPath(id)
        entry.lastChannelPassword = joinPassword
        // For an unsaved entry the values live only on the in-memory entry.
        if (entry.isSaved) svc.store.rememberChannel(entry.key, entry.lastChannel, entry.lastChannelPassword)
    }

    // text

    fun sendText(type: Int, toUser: Int, toChannel: Int, text: String): Boolean {
        // Blank text sends nothing and reports failure.
        if (text.isBlank()) return false
        // Split into parts of at most 511 chars, without cutting an emoji surrogate pair in half.
        val parts = splitForTT(text)
        var ok = true
        parts.forEachIndexed { i, part ->
            val tm = TextMessage().apply {
                nMsgType = type
                nToUserID = toUser
                nChannelID = toChannel
                szMessage = part
                // bMore marks every chunk but the last, which lets the receiver rejoin them, as
                // onText does.
                bMore = i < parts.size - 1
            }
            // Every chunk is attempted even after one fails, and any failure makes the whole call
            // false.
            if (tt.doTextMessage(tm) < 0) ok = false
        }
        return ok
    }

    /** Send a private message, encrypting it when a secure E2E session exists. */
    fun sendPrivate(userId: Int, text: String): Boolean {
        // Secure text goes as custom messages, one per encrypted piece; `all` stops at the first
        // failed send.
        val secure = e2e.isSecure(userId)
        val sent = if (secure) e2e.encrypt(userId, text).all { sendCustom(userId, it) }
        else sendText(TextMsgType.MSGTYPE_USER, userId, 0, text)
        if (sent) {
            // Logged locally only after a successful send; onText ignores incoming private
            // messages from myId, so no duplicate appears.
            pm(userId).add(ChatLine(LineKind.PRIVATE, myId, "You", text, true, secure))
            svc.event(this, "pm_sent", null)
        }
        return sent
    }

    /**
     * With myChannelId at 0 when not logged in, the message targets channel 0.
     */
    fun sendChannel(text: String): Boolean = sendText(TextMsgType.MSGTYPE_CHANNEL, 0, myChannelId, text)
    fun sendBroadcast(text: String): Boolean = sendText(TextMsgType.MSGTYPE_BROADCAST, 0, 0, text)

    /**
     * Custom bodies carry this class's CRLF-separated protocols and are sent as a single message
     * without splitting.
     */
    fun sendCustom(userId: Int, body: String): Boolean {
        val tm = TextMessage().apply {
            nMsgType = TextMsgType.MSGTYPE_CUSTOM
            nToUserID = userId
            szMessage = body
            bMore = false
        }
        return tt.doTextMessage(tm) >= 0
    }

    fun sendTyping(userId: Int, active: Boolean) {
        // The body is "typing", CRLF, then 1 or 0, which is the shape onCustom parses.
        sendCustom(userId, "typing\r\n" + if (active) "1" else "0")
    }

    fun startE2E(userId: Int) {
        wantE2E.add(userId)
        // The peer's reply is handled in onCustom under the ttgo-e2e branch.
        sendCustom(userId, e2e.hello(false))
    }

    /**
     * Creates the list on first use, so merely reading a chat adds an empty entry.
     */
    fun pm(userId: Int): MutableList<ChatLine> = pms.getOrPut(userId) { ArrayList() }

    /** Split text into chunks of at most 511 characters, avoiding a split inside a surrogate pair. */
    private fun splitForTT(text: String): List<String> {
        // For example, 1200 characters split into chunks of 511, 511 and 178.
        if (text.length <= 511) return listOf(text)
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            var end = (i + 511).coerceAtMost(text.length)
            // If a chunk would end on a high surrogate it ends one earlier; a surrogate at index
            // 510 gives a 510-character chunk, and the next chunk starts with that surrogate.
            if (end < text.length && Character.isHighSurrogate(text[end - 1])) end--
            out.add(text.substring(i, end))
            i = end
        }
        return out
    }

    // subscriptions

    /** Build the subscription mask from prefs. */
    fun desiredSubs(): Int {
        // Each enabled pref key adds one subscription bit; with all keys off the result is 0, and
        // applySubs then unsubscribes every managed bit.
        val p = svc.prefs
        var s = 0
        if (p.sub("txtmsg")) s = s or Subscription.SUBSCRIBE_USER_MSG
        if (p.sub("chanmsg")) s = s or Subscription.SUBSCRIBE_CHANNEL_MSG
        if (p.sub("bcastmsg")) s = s or Subscription.SUBSCRIBE_BROADCAST_MSG
        if (p.sub("custom")) s = s or Subscription.SUBSCRIBE_CUSTOM_MSG
        if (p.sub("voice")) s = s or Subscription.SUBSCRIBE_VOICE
        if (p.sub("mediafile")) s = s or Subscription.SUBSCRIBE_MEDIAFILE
        if (p.sub("video")) s = s or Subscription.SUBSCRIBE_VIDEOCAPTURE
        if (p.sub("desktop")) s = s or Subscription.SUBSCRIBE_DESKTOP
        return s
    }

    /** Subscription bits this client manages; any others are left untouched. */
    private val managedSubs: Int = Subscription.SUBSCRIBE_USER_MSG or Subscription.SUBSCRIBE_CHANNEL_MSG or
        Subscription.SUBSCRIBE_BROADCAST_MSG or Subscription.SUBSCRIBE_CUSTOM_MSG or
        Subscription.SUBSCRIBE_VOICE or Subscription.SUBSCRIBE_MEDIAFILE or
        Subscription.SUBSCRIBE_VIDEOCAPTURE or Subscription.SUBSCRIBE_DESKTOP

    /** Apply the desired mask to a user, leaving bits outside [managedSubs] untouched. */
    private fun applySubs(u: User) {
        // Our own user is handled separately: only the voice and media-file bits are touched,
        // driven by hearMyself and hearMyStream, never by the general mask.
        if (u.nUserID == myId) {
            // Hear my own voice and/or my own stream, but never while my own bridge is running,
            // so that nothing re-streamed to TeamTalk echoes back.
            val want = svc.prefs.hearMyself && !svc.bridge.has(this)
            // Reads the cached user's bits, so callers that need fresh bits call refreshUser
            // first, as ensureHearOwnMedia does.
            val cur = (u.uLocalSubscriptions and Subscription.SUBSCRIBE_VOICE) != 0
            if (want && !cur) tt.doSubscribe(myId, Subscription.SUBSCRIBE_VOICE)
            if (!want && cur) tt.doUnsubscribe(myId, Subscription.SUBSCRIBE_VOICE)

            // Own stream: wanted while streaming or loading.
            val wantMedia = svc.prefs.hearMyStream && (svc.media.isStreaming(this) || svc.media.isLoadingFor(this)) && !svc.bridge.has(this)
            val curMedia = (u.uLocalSubscriptions and Subscription.SUBSCRIBE_MEDIAFILE) != 0
            if (wantMedia && !curMedia) tt.doSubscribe(myId, Subscription.SUBSCRIBE_MEDIAFILE)
            // The volume is reapplied every time the media bit is wanted, even if it was already
            // subscribed.
            if (wantMedia) {
                svc.media.applyMyVolume(this)
            } else if (curMedia) {
                tt.doUnsubscribe(myId, Subscription.SUBSCRIBE_MEDIAFILE)
            }
            return
        }
        // Only managed bits are diffed: add holds wanted bits not yet held, and del holds held
        // bits no longer wanted. For example, wanting voice and user messages while holding voice
        // and video adds user messages and removes video.
        val want = desiredSubs()
        val cur = u.uLocalSubscriptions and managedSubs
        val add = want and cur.inv() and managedSubs
        val del = cur and want.inv()
        if (add != 0) tt.doSubscribe(u.nUserID, add)
        if (del != 0) tt.doUnsubscribe(u.nUserID, del)
    }

    /** Toggle one subscription bit for a user. */
    fun toggleSub(userId: Int, sub: Int) {
        val u = users[userId] ?: return
        // Reads the cached mask; a user not in the map is ignored.
        if (u.uLocalSubscriptions and sub != 0) tt.doUnsubscribe(userId, sub)
        else tt.doSubscribe(userId, sub)
    }

    fun reapplyAllSubs() {
        // Covers every user in the map, our own user included through its separate branch.
        users.values.forEach { applySubs(it) }
    }

    /** Re-apply subscriptions for my own user (idempotent). */
    fun ensureHearOwnMedia() {
        // An id of 0 or less means not logged in, so there is nothing to apply.
        if (myId <= 0) return
        // Read the current mask off the SDK rather than the cached copy before reapplying.
        refreshUser(myId)
        me?.let { applySubs(it) }
    }

    /** Restore per-user volume for a user entering. */
    private fun restoreUserAudio(u: User) {
        // Stored volumes are keyed by username, so a user without one has nothing to restore.
        val name = u.szUsername?.takeIf { it.isNotBlank() } ?: return
        val p = svc.prefs.sp
        // A missing key reads as -1, which leaves the SDK's volume untouched.
        val vol = p.getInt("uvol_$name", -1)
        if (vol >= 0) tt.setUserVolume(u.nUserID, StreamType.STREAMTYPE_VOICE, volumeToTT(vol))
        val mvol = p.getInt("umvol_$name", -1)
        if (mvol >= 0) tt.setUserVolume(u.nUserID, StreamType.STREAMTYPE_MEDIAFILE_AUDIO, volumeToTT(mvol))
    }

    /** Persisted volumes are keyed by username so they bind an account, not a session id. */
    fun setUserVolume(userId: Int, stream: Int, percent: Int) {
        tt.setUserVolume(userId, stream, volumeToTT(percent))
        users[userId]?.let { u ->
            u.szUsername?.takeIf { it.isNotBlank() }?.let { name ->
                val prefix = if (stream == StreamType.STREAMTYPE_VOICE) "uvol_" else "umvol_"
                // The prefix is uvol_ for voice and umvol_ for any other stream; restoreUserAudio
                // reads back only these two keys.
                svc.prefs.edit { putInt(prefix + name, percent) }
            }
        }
        // Reloads the user so the cached copy reflects the new volume.
        refreshUser(userId)
    }

    companion object {
        /** 0..200% to TeamTalk's volume scale, where 100% is the SDK default and 200% is four times it. */
        fun volumeToTT(percent: Int): Int {
            // The input is clamped first, so 250 acts as 200 and -5 as 0.
            val p = percent.coerceIn(0, 200)
            val def = SoundLevel.SOUND_VOLUME_DEFAULT
            // The scale is linear up to 100, then adds three defaults per 100 points: 50 gives
            // half the default, 150 gives 2.5 times it, and 200 gives 4 times it.
            return if (p <= 100) p * def / 100 else def + (p - 100) * 3 * def / 100
        }

        fun volumeFromTT(v: Int): Int {
            val def = SoundLevel.SOUND_VOLUME_DEFAULT
            // Inverse of volumeToTT; 4 times the default maps back to 100 + 300 / 3 = 200, and
            // integer division rounds down.
            return if (v <= def) v * 100 / def else 100 + (v - def) * 100 / (def * 3)
        }
    }

    fun refreshUser(userId: Int) {
        val u = User()
        // If the SDK has no such user, the cached entry is left as it is.
        if (tt.getUser(userId, u)) users[userId] = u
    }

    // the pump

    /** Drain pending messages. Returns true if anything was handled. */
    fun pump(): Boolean {
        var any = false
        // never spend much time here in one go
        repeat(200) {
            val m = TTMessage()
            // Returns from pump itself, not just from the repeat block, as soon as the queue is
            // empty.
            if (!tt.getMessage(m, 0)) return any
            any = true
            handle(m)
        }
        return any
    }

    private fun handle(m: TTMessage) {
        // Audio blocks only go to the bridge.
        if (m.nClientEvent == 570) {
            if (svc.bridge.has(this)) svc.bridge.onAudioBlock(this, m.nSource)
            return
        }
        when (m.nClientEvent) {
            // On connecting, the backoff is reset and the login is sent at once.
            ClientEvent.CLIENTEVENT_CON_SUCCESS -> {
                state = State.CONNECTED
                reconnectTries = 0
                svc.sysLine(this, "Connected to ${entry.name}.")
                login()
            }
            // A failed connect is reported and retried under the backoff.
            ClientEvent.CLIENTEVENT_CON_FAILED -> {
                state = State.DISCONNECTED
                svc.sysLine(this, "Could not connect to ${entry.name}.")
                svc.event(this, "serverlost", null, false)
                scheduleReconnect()
            }
            // For a lost connection, rememberChannel runs before clearState so the path can still
            // be read. The service callback is guarded so an exception there cannot stop the
            // cleanup.
            ClientEvent.CLIENTEVENT_CON_LOST -> {
                rememberChannel()
                try {
                    svc.onConnectionLost(this)
                } catch (e: Exception) {
                    CrashReport.nonFatal("connection lost mic", e)
                }
                tt.disconnect()
                clearState()
                state = State.DISCONNECTED
                svc.event(this, "serverlost", "Connection lost to ${entry.name}.")
                svc.sysLine(this, "Lost connection to the server.", false)
                scheduleReconnect()
            }
            15 ->
                svc.sysLine(this, "Encryption error: ${TeamTalkBase.getErrorMessage(m.nSource)}")

            // When command processing ends (bActive false), any open listing flag is dropped, and
            // each one notifies the service separately.
            200 -> {
                if (!m.bActive) {
                    if (accountsListing) {
                        accountsListing = false
                        svc.changed(this)
                    }
                    if (bansListing) {
                        bansListing = false
                        svc.changed(this)
                    }
                }
            }

            // The command's handler gets the server's error text, or sysLine does when no handler
            // exists. If the command was the login, the attempt ends and manualDisconnect blocks
            // auto-reconnect.
            ClientEvent.CLIENTEVENT_CMD_ERROR -> {
                val cmdId = m.nSource
                val msg = m.clienterrormsg?.szErrorMsg ?: "Error"
                callbacks.remove(cmdId)?.let { it(false, msg) } ?: svc.sysLine(this, "Error: $msg")
                // a failed login ends the attempt
                if (cmdId == loginCmd) {
                    manualDisconnect = true
                    tt.disconnect()
                    state = State.DISCONNECTED
                }
            }
            // The handler, if any, gets true, and only the login's success runs afterLogin.
            ClientEvent.CLIENTEVENT_CMD_SUCCESS -> {
                val cmdId = m.nSource
                callbacks.remove(cmdId)?.invoke(true, "")
                if (cmdId == loginCmd) {
                    loginDone = true
                    afterLogin()
                }
            }
            // Records our id and account from the event and marks LOGGED_IN.
            ClientEvent.CLIENTEVENT_CMD_MYSELF_LOGGEDIN -> {
                myId = m.nSource
                m.useraccount?.let { myAccount = it }
                state = State.LOGGED_IN
            }
            // Drops back to CONNECTED without clearing the mirrors.
            240 -> state = State.CONNECTED

            // An nSource above 0 is treated as a channel kick and 0 as a server kick. The kicker
            // is named only when ttType equals 17 and a user is attached.
            ClientEvent.CLIENTEVENT_CMD_MYSELF_KICKED -> {
                // the message may carry the user who kicked us
                val who = if (m.ttType == 17 && m.user != null) nameOf(m.user) else ""
                val msg = "You were kicked from the ${if (m.nSource > 0) "channel" else "server"}" +
                    (if (who.isNotEmpty()) " by $who" else "") + "."
                svc.sysLine(this, msg)
                svc.kicked(this, msg)
                // no auto-reconnect after a server kick
                if (m.nSource == 0) manualDisconnect = true
            }

            // The user is stored, given the current subscription mask and their saved volumes
            // before any announcement.
            ClientEvent.CLIENTEVENT_CMD_USER_LOGGEDIN -> {
                m.user?.let { u ->
                    users[u.nUserID] = u
                    applySubs(u)
                    restoreUserAudio(u)
                    if (monitor) {
                        // The loginDone check keeps users already online during our own login from
                        // being announced.
                        if (u.nUserID != myId && loginDone)
                            svc.monitorLine(this, "${nameOf(u)} has logged in.")
                    } else if (u.nUserID != myId && state == State.LOGGED_IN && loginDone) {
                        svc.event(this, "logged_on", "${nameOf(u)} logged in", sound = "server_login")
                    }
                    if (u.nUserID != myId) svc.logEvent(this, "users_logged", "${nameOf(u)} logged in.")
                }
            }
            // The name is taken from the cached user when present. The bridge is told before
            // removal, and move selection and e2e state for that user are dropped.
            ClientEvent.CLIENTEVENT_CMD_USER_LOGGEDOUT -> {
                m.user?.let { u ->
                    val name = nameOf(users[u.nUserID] ?: u)
                    svc.bridge.onUserGone(this, u.nUserID)
                    users.remove(u.nUserID)
                    selectedForMove.remove(u.nUserID)
                    e2e.forget(u.nUserID)
                    if (monitor) svc.monitorLine(this, "$name has logged off.")
                    else svc.event(this, "logged_off", "$name logged out", sound = "server_logout")
                    svc.logEvent(this, "users_logged", "$name logged out.")
                }
            }
            // The previous copy is compared before being replaced. The status is masked to its low
            // byte so the bits applyStatus sets above it do not count; for example, 0x102 masks to
            // 2.
            ClientEvent.CLIENTEVENT_CMD_USER_UPDATE -> {
                m.user?.let { u ->
                    val old = users[u.nUserID]
                    users[u.nUserID] = u
                    if (old != null && u.nUserID != myId) {
                        // status mode 2 is a raised question
                        val oldStatus = old.nStatusMode and 0xFF
                        val newStatus = u.nStatusMode and 0xFF
                        // Only a change into status 2 counts, and only for users in our channel.
                        if (newStatus == 2 && oldStatus != 2 &&
                            u.nChannelID == myChannelId
                        ) svc.event(this, "question", "${nameOf(u)} has a question")
                        if (old.szNickname != u.szNickname)
                            svc.logEvent(this, "users_logged", "${old.szNickname} is now ${u.szNickname}.")
                    }
                    if (u.nUserID == myId) svc.onMyUserUpdate(this)
                }
            }
            // For ourselves this reloads files, announces the channel and topic, and saves it as
            // the last channel; for others it notifies the bridge and announces based on mode and
            // channel.
            ClientEvent.CLIENTEVENT_CMD_USER_JOINED -> {
                m.user?.let { u ->
                    users[u.nUserID] = u
                    if (u.nUserID != myId) svc.bridge.onUserChanged(this, u.nUserID, u.nChannelID)

                    if (u.nUserID == myId) {
                        // files is cleared before loadFiles so entries from the previous channel
                        // do not linger.
                        files.clear(); loadFiles(); svc.onMyChannelChanged(this)
                        svc.sysLine(this, "Joined channel ${channelName(u.nChannelID)}.", false)
                        // Announce the topic of the channel just joined.
                        channels[u.nChannelID]?.szTopic
                            ?.takeIf { it.isNotBlank() }
                            ?.let { svc.sysLine(this, "Channel topic: $it", false) }
                        // Saved on every own join event, so the last channel is always the one we
                        // most recently entered.
                        rememberChannel()
                    } else if (monitor) {
                        if (loginDone) svc.monitorLine(this, "${nameOf(u)} has joined ${channelName(u.nChannelID)}.")
                    } else if (u.nChannelID == myChannelId) {
                        svc.event(this, "user_join", "${nameOf(u)} joined the channel", sound = "channel_join")
                        svc.logEvent(this, "joins_current", "${nameOf(u)} joined the channel.")
                    } else {
                        svc.logEvent(this, "joins_other", "${nameOf(u)} joined ${channelName(u.nChannelID)}.")
                        svc.ttsOnly(this, "user_moved", "${nameOf(u)} joined ${channelName(u.nChannelID)}")
                    }
                }
            }
            // nSource is the channel left. For ourselves only files are cleared here; they are
            // reloaded when our join event arrives.
            ClientEvent.CLIENTEVENT_CMD_USER_LEFT -> {
                m.user?.let { u ->
                    val from = m.nSource
                    users[u.nUserID] = u
                    if (u.nUserID != myId) svc.bridge.onUserChanged(this, u.nUserID, u.nChannelID)
                    if (u.nUserID == myId) { files.clear(); svc.onMyChannelChanged(this) }
                    else if (monitor) { if (loginDone) svc.monitorLine(this, "${nameOf(u)} has left ${channelName(from)}.") }
                    else if (from == myChannelId) {
                        svc.event(this, "user_left", "${nameOf(u)} left the channel", sound = "channel_leave")
                        svc.logEvent(this, "joins_current", "${nameOf(u)} left the channel.")
                    } else svc.logEvent(this, "joins_other", "${nameOf(u)} left ${channelName(from)}.")
                }
            }
            ClientEvent.CLIENTEVENT_CMD_USER_TEXTMSG -> {
                m.textmessage?.let { onText(it) }
            }
            // Stored in place. For our own channel, a changed non-blank topic is announced, and a
            // flip of the classroom bit, found by XOR of the old and new types, is spoken.
            320, 330 -> {
                m.channel?.let {
                    val old = channels[it.nChannelID]
                    channels[it.nChannelID] = it
                    if (old != null && it.nChannelID == myChannelId) {
                        if (old.szTopic != it.szTopic && !it.szTopic.isNullOrBlank()) {
                            svc.sysLine(this, "Channel topic: ${it.szTopic}")
                        }
                        if ((old.uChannelType xor it.uChannelType) and ChannelType.CHANNEL_CLASSROOM != 0) {
                            svc.ttsOnly(
                                this, "channel_rules",
                                it.szName + if (it.uChannelType and ChannelType.CHANNEL_CLASSROOM != 0)
                                    " is now a classroom channel" else " is no longer a classroom channel"
                            )
                        }
                    }
                }
            }
            340 -> {
                m.channel?.let { channels.remove(it.nChannelID) }
            }
            350 -> m.serverproperties?.let { server = it }
            360 -> m.serverstatistics?.let { serverStats = it }
            // Announced only for our channel and after login, so the initial file list stays
            // quiet.
            370 -> {
                m.remotefile?.let {
                    files[it.nFileID] = it
                    if (it.nChannelID == myChannelId && loginDone) {
                        svc.event(this, "files", "File added: ${it.szFileName}", sound = "files")
                        svc.logEvent(this, "files", "File added: ${it.szFileName}, by ${it.szUsername}.")
                    }
                }
            }
            // Removals in our channel are announced without the loginDone check used for
            // additions.
            380 -> {
                m.remotefile?.let {
                    files.remove(it.nFileID)
                    if (it.nChannelID == myChannelId) {
                        svc.event(this, "files", "File removed: ${it.szFileName}", sound = "files")
                        svc.logEvent(this, "files", "File removed: ${it.szFileName}.")
                    }
                }
            }
            // An account replaces any entry with the same username, so repeated events do not
            // duplicate it.
            390 -> {
                m.useraccount?.let { acc ->
                    accounts.removeAll { it.szUsername == acc.szUsername }
                    accounts.add(acc)
                }
            }
            // Bans are appended as they arrive; listBans clears the list first.
            400 -> m.banneduser?.let { bans.add(it) }
            // After these events an already loaded account list is fetched again from scratch; an
            // empty list stays empty.
            410,
            420 ->
                if (accounts.isNotEmpty()) listAccounts() // refresh a loaded account list

            // The service is told only when the voice bit actually flips; a user not seen before
            // counts as not talking.
            500 -> {
                m.user?.let { u ->
                    val old = users[u.nUserID]
                    users[u.nUserID] = u
                    val was = old != null && old.uUserState and UserState.USERSTATE_VOICE != 0
                    val now = u.uUserState and UserState.USERSTATE_VOICE != 0
                    if (was != now) svc.talkingChanged(this)
                }
            }

            // Only reported as non-fatal; nothing is shown to the user.
            1000 ->
                m.clienterrormsg?.let { CrashReport.nonFatal("TeamTalk internal error ${it.nErrorNo}", Exception(it.szErrorMsg ?: "")) }

            // Announced only for the session the service marks active.
            1010 ->
                if (svc.isActive(this)) svc.event(this, if (m.bActive) "voxact_on" else "voxact_off", null, false)

            // The transfer is stored and then removed on the finishing statuses. Status 1 reaches
            // transferDone with false and 3 with true, 0 is dropped silently, and any other status
            // keeps the entry.
            1040 -> {
                m.filetransfer?.let { ft ->
                    transfers[ft.nTransferID] = ft
                    when (ft.nStatus) {
                        0 -> transfers.remove(ft.nTransferID)
                        1 -> { transfers.remove(ft.nTransferID); svc.transferDone(this, ft, false) }
                        3 -> { transfers.remove(ft.nTransferID); svc.transferDone(this, ft, true) }
                        else -> {}
                    }
                }
            }
            1060 ->
                m.mediafileinfo?.let { svc.media.onStatus(this, it) }

            1080 -> svc.appAudio.onAudioInput(this)

            1100 ->
                m.sounddevice?.let { svc.logEvent(this, "audio_device", "Audio device connected: ${it.szDeviceName}.") }
            1110 ->
                m.sounddevice?.let { svc.logEvent(this, "audio_device", "Audio device disconnected: ${it.szDeviceName}.") }

            else -> {}
        }
        // Every event that gets this far ends with a change notice, including unrecognised ones.
        svc.changed(this)
    }

    private fun onText(t: TextMessage) {
        // Reassemble messages split with the more flag, matching on type, sender, channel and recipient.
        val key = "${t.nMsgType}:${t.nFromUserID}:${t.nChannelID}:${t.nToUserID}"
        if (t.bMore) {
            partial.getOrPut(key) { StringBuilder() }.append(t.szMessage)
            return
        }
        // A final part with nothing stored is used on its own, and a null text becomes empty.
        val full = partial.remove(key)?.append(t.szMessage)?.toString() ?: (t.szMessage ?: "")
        val from = t.nFromUserID
        val who = nameOf(from)
        when (t.nMsgType) {
            TextMsgType.MSGTYPE_CHANNEL -> {
                // Our own channel messages come back from the server and are logged here as sent.
                val mine = from == myId
                chat.add(ChatLine(LineKind.CHANNEL, from, if (mine) "You" else who, full, mine))
                trim(chat)
                if (mine) svc.event(this, "chanmsg_sent", "Channel message sent: $full", sound = "chanmsg_sent")
                else {
                    svc.event(this, "chanmsg", "$who: $full", sound = "chanmsg")
                    svc.bridge.onChannelText(this, who, full, t.nChannelID)
                }
            }
            TextMsgType.MSGTYPE_BROADCAST -> {
                chat.add(ChatLine(LineKind.BROADCAST, from, who, full))
                trim(chat)
                svc.event(this, "bcast", "Broadcast from $who: $full", sound = "bcast")
            }
            TextMsgType.MSGTYPE_USER -> {
                // Our own private messages are skipped because sendPrivate already logged them.
                if (from != myId) receivePm(from, who, full, encrypted = false)
            }
            TextMsgType.MSGTYPE_CUSTOM -> onCustom(from, who, full)
        }
    }

    /**
     * Bodies are CRLF-separated lines; the first line selects the protocol, and unknown first
     * lines are ignored.
     */
    private fun onCustom(from: Int, name: String, text: String) {
        val lines = text.split("\r\n")
        when (lines.firstOrNull()) {
            "typing" -> {
                val on = lines.getOrNull(1) == "1"
                if (on) {
                    // The marker lasts 6000 ms unless refreshed, after which tick removes it.
                    typingUntil[from] = System.currentTimeMillis() + 6000
                    svc.typing(this, from)
                } else typingUntil.remove(from)
            }
            "ttgo-e2e" -> when (lines.getOrNull(1)) {
                "hello", "ack" -> {
                    // lines[2] is the peer's key, and whether lines[1] is "ack" is passed on; a
                    // step that throws counts as false.
                    val ok = try {
                        e2e.onKey(from, lines.getOrElse(2) { "" }, lines[1] == "ack")
                    } catch (e: Exception) {
                        false
                    }
                    // On a good key, we reply with e2e.hello(true).
                    if (ok) sendCustom(from, e2e.hello(true))
                    // announce the secure session
                    if (e2e.isSecure(from)) {
                        // Posted as a system line in the chat with that user.
                        pm(from).add(ChatLine(LineKind.SYSTEM, 0, "", "Messages with $name are now end-to-end encrypted."))
                        svc.changed(this)
                    }
                }
                "msg" -> {
                    // lines[3] and lines[4] go to decrypt and are empty when absent, while
                    // lines[2] is the more flag.
                    val plain = e2e.decrypt(from,
                        if (lines.size > 3) lines[3] else "",
                        if (lines.size > 4) lines[4] else "")
                    // A failed decrypt discards that user's session and starts a fresh exchange
                    // with startE2E.
                    if (plain == null) {
                        // tell the user and restart the key exchange
                        pm(from).add(ChatLine(LineKind.SYSTEM, 0, "", "An encrypted message from $name could not be read. Encryption restarted."))
                        e2e.forget(from)
                        startE2E(from)
                        return
                    }
                    // Decrypted pieces build up per sender until one arrives without the more
                    // flag, and the whole text is then delivered.
                    val sb = e2eParts.getOrPut(from) { StringBuilder() }
                    sb.append(plain)
                    val more = lines.getOrNull(2) == "1"
                    if (!more) {
                        e2eParts.remove(from)
                        receivePm(from, name, sb.toString(), encrypted = true)
                    }
                }
            }
        }
    }

    /**
     * Per-sender buffer of decrypted pieces, kept apart from partial because these arrive inside
     * custom messages.
     */
    private val e2eParts = HashMap<Int, StringBuilder>()

    /**
     * A received message ends that sender's typing marker.
     */
    private fun receivePm(from: Int, name: String, text: String, encrypted: Boolean) {
        typingUntil.remove(from)
        pm(from).add(ChatLine(LineKind.PRIVATE, from, name, text, encrypted = encrypted))
        trim(pm(from))
        // The count rises only while the chat with that user is not open in the service.
        if (!svc.isChatOpen(this, from)) unread[from] = (unread[from] ?: 0) + 1
        svc.privateMessage(this, from, name, text)
    }

    fun trim(l: MutableList<ChatLine>) {
        // Keeps the newest 1000 lines by dropping from the front.
        while (l.size > 1000) l.removeAt(0)
    }

    // files

    fun loadFiles() {
        // Needs a channel. The SDK fills up to 1000 slots, and count reports how many were
        // written.
        val chan = myChannelId
        if (chan <= 0) return
        val arr = arrayOfNulls<RemoteFile>(1000)
        val count = IntPtr(arr.size)
        if (tt.getChannelFiles(chan, arr, count)) {
            // Entries are merged into files rather than replacing it, so callers clear it first
            // when changing channel.
            for (i in 0 until count.value) arr[i]?.let { files[it.nFileID] = it }
        }
    }

    fun myFiles(): List<RemoteFile> = files.values.filter { it.nChannelID == myChannelId }

    // admin

    fun listAccounts() {
        // Entries then arrive one per event, and the flag drops when processing ends.
        accounts.clear(); accountsListing = true
        // Offset 0 with a limit of 100000 asks for the whole list in one request.
        tt.doListUserAccounts(0, 100000)
    }

    fun listBans(chanId: Int) {
        bans.clear(); bansListing = true
        // Same pattern as listAccounts, scoped to the given channel.
        tt.doListBans(chanId, 0, 100000)
    }
}
