/*
 * Bridges two logged-in sessions by pulling each remote talker's decoded audio, mixing it by
 * direction and injecting the result as raw stereo blocks into the other session every 20 ms.
 * Event callbacks fill per-talker Fifo buffers and a microphone queue while holding the Bridge's
 * own lock. A dedicated loop thread drains those buffers and hands one frame per tick to an Out
 * for each side. has() only accepts the sessions stored by start, so nothing is buffered before
 * start succeeds. Saved presets live as a JSON array in preferences; startSaved connects both
 * servers and repeated tick calls start the bridge once both have joined.
 */
package org.telnovio.teamtalkgo.tt

import dk.bearware.AudioBlock
import dk.bearware.AudioFileFormat
import dk.bearware.AudioFormat
import dk.bearware.StreamType
import org.telnovio.teamtalkgo.CrashReport
import org.telnovio.teamtalkgo.data.ServerEntry
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/** Bridge direction (0 = both ways). */
const val DIR_BOTH = 0
const val DIR_A_TO_B = 1   // only A to B
const val DIR_B_TO_A = 2   // only B to A

/**
 * Channel bridge: mixes the stereo audio of the two joined channels and sends
 * each side's talkers to the other, optionally relaying the channel texts too.
 *
 * The audio loop runs at a fixed 20 ms cadence. Incoming audio is buffered per
 * user and stream, and each outgoing leg keeps its stream open through short
 * silences before closing it.
 */
class Bridge(private val svc: TTService) {

    var relayText = true
    /**
     * Set only by start; loopInner reads it every tick to decide which side's buffers are mixed
     * and which are emptied.
     */
    var dir = DIR_BOTH  // 0 both, 1 A→B only, 2 B→A only
        private set
    /**
     * Applied in Fifo.addTo as sample * vol / 100, so 50 halves the amplitude; values above 100
     * amplify, and clipFrame then clamps the sum.
     */
    @Volatile var volAB = 100  // % volume of A's talkers as heard on B
    @Volatile var volBA = 100

    /** What a bridge preset stores — enough to recreate it. */
    data class Preset(
        val name: String,
        val a: ServerEntry, val aChan: String,
        val b: ServerEntry, val bChan: String,
        val dir: Int, val text: Boolean
    ) {
        /**
         * The tag is written inside each server object, next to that entry's own JSON, so that
         * from can read it back.
         */
        fun toJson() = JSONObject().put("name", name)
            .put("a", a.toJson().put("tag", a.tag)).put("ac", aChan)
            .put("b", b.toJson().put("tag", b.tag)).put("bc", bChan)
            .put("dir", dir).put("text", text)
        companion object {
            // Missing fields fall back to an empty name and channels, dir 0 and text true; a
            // missing "a" or "b" object throws, and presets() then returns an empty list.
            fun from(o: JSONObject) = Preset(
                o.optString("name"),
                ServerEntry.fromJson(o.getJSONObject("a")).apply { tag = o.getJSONObject("a").optString("tag") }, o.optString("ac"),
                ServerEntry.fromJson(o.getJSONObject("b")).apply { tag = o.getJSONObject("b").optString("tag") }, o.optString("bc"),
                o.optInt("dir", DIR_BOTH), o.optBoolean("text", true)
            )
        }
    }

    /**
     * start sets a and b together and stop clears them together, so checking a alone is enough.
     */
    val running get() = a != null
    // Voice and media-file audio streams.
    private val STREAMS = intArrayOf(StreamType.STREAMTYPE_VOICE, StreamType.STREAMTYPE_MEDIAFILE_AUDIO)

    /**
     * Volatile because the loop thread copies a and b every tick while other threads assign them.
     */
    @Volatile var a: Session? = null
        private set
    @Volatile var b: Session? = null
        private set

    /**
     * Cleared by stop to end the loop; loop also checks it so that an error during shutdown does
     * not trigger a second stop.
     */
    @Volatile private var loopOn = false
    private var thread: Thread? = null

    // Incoming audio, buffered separately per (user, stream) for each session
    // so each talker is mixed on its own.
    private val fromA = HashMap<Long, Fifo>()
    /**
     * Keys come from key(uid, stream), so one user can own one Fifo per entry in STREAMS.
     */
    private val fromB = HashMap<Long, Fifo>()
    private val micQ = ArrayDeque<ShortArray>()   // your microphone, up to 200 ms buffered
    /**
     * Counts 20 ms ticks in which that direction had something to mix; soundCheck divides by 50 to
     * get seconds.
     */
    @Volatile var sentAB = 0L
        private set
    @Volatile var sentBA = 0L
        private set

    fun has(s: Session) = s === a || s === b

    /**
     * Uses identity, not equality; any session other than a or b gives null.
     */
    fun other(s: Session): Session? = when {
        s === a -> b; s === b -> a; else -> null
    }

    /**
     * Bridge two joined channels: audio from each is heard on the other. The
     * library's own voice is stopped on both first; the bridge then carries
     * the microphone itself.
     */
    fun start(sa: Session, sb: Session, direction: Int, text: Boolean): String? {
        // Returns a message for the first failed check, or null once the bridge is running.
        if (running) return "A bridge is already running. Stop it first."
        if (sa === sb) return "Choose two different connections."
        for (s in listOf(sa, sb)) {
            if (s.state != Session.State.LOGGED_IN) {
                return "${s.title} is not connected."
            }
            if (s.monitor) {
                return "${s.title} is in monitor mode. Join a channel there as normal first."
            }
            if (s.myChannelId <= 0) {
                return "Join a channel on ${s.title} first."
            }
            if (svc.appAudio.session === s) {
                return "Stop sharing audio on ${s.title} first."
            }
        }
        // Remember the microphone state, then stop the library's own voice.
        val saved = listOf(sa, sb).map { Triple(it, svc.isTransmitting(it), svc.isVox(it)) }
        saved.forEach { (s, _, _) -> svc.stopLibraryVoice(s) }

        dir = direction
        relayText = text
        // Clears leftovers from an earlier bridge under the lock, because audio callbacks may
        // still be writing to these buffers.
        synchronized(this) { fromA.clear(); fromB.clear(); micQ.clear() }
        sentAB = 0L; sentBA = 0L
        // From here has() accepts both sessions, and onAudioBlock begins buffering.
        a = sa; b = sb
        // Put each microphone back as it was, now that the bridge is set.
        saved.forEach { (s, tx, vox) -> svc.restoreMic(s, tx, vox) }

        // Listen to the users in each joined channel.
        for (s in listOf(sa, sb)) {
            listen(s, true)
            s.reapplyAllSubs()
        }

        // Set before the thread starts so that the loop's first check sees it true.
        loopOn = true
        // Together with setThreadPriority in loopInner, this keeps the 20 ms cadence under load.
        thread = Thread({ loop() }, "Bridge").also { it.priority = Thread.MAX_PRIORITY; it.start() }
        svc.changed(null)
        return null
    }

    fun stop(reason: String? = null) {
        val sa = a
        if (sa == null) {
            // With no bridge running, stop only cancels a pending preset; the reason is spoken
            // only if one was pending.
            if (waiting != null && reason != null) svc.speech.speak(reason)
            waiting = null
            return
        }
        val sb = b
        waiting = null
        loopOn = false
        // Waits up to two seconds for the loop to finish; the loop copies a and b each tick and
        // skips a side that is null.
        thread?.join(2000)
        thread = null
        val sessions = listOfNotNull(sa, sb).map { s ->
            Triple(s, svc.isTransmitting(s), svc.isVox(s))
        }
        a = null; b = null
        for ((s, tx, vox) in sessions) {
            try {
                listen(s, false)
                // Inserts the same empty block that Out.send uses to close an injected stream.
                s.tt.insertAudioBlock(AudioBlock())
                svc.restoreMic(s, tx, vox)
                // Subscriptions are reapplied only while the session is still logged in.
                if (s.state == Session.State.LOGGED_IN) s.reapplyAllSubs()
            } catch (e: Exception) {
                CrashReport.nonFatal("bridge stop", e)
            }
        }
        synchronized(this) { fromA.clear(); fromB.clear(); micQ.clear() }
        svc.speech.speak(reason ?: "Bridge stopped.")
        svc.changed(null)
    }

    /**
     * Asks for blocks at RATE and CH, the same values toStereo accepts and Out sends.
     */
    private val fmt get() = AudioFormat(AudioFileFormat.AFF_WAVE_FORMAT, RATE, CH)

    /**
     * Packs the user id into the high 32 bits and the stream into the low ones: user 7, stream 4
     * gives 0x0000000700000004.
     */
    private fun key(uid: Int, st: Int) = (uid.toLong() shl 32) or st.toLong()

    private fun listenUser(s: Session, uid: Int, on: Boolean) {
        // Your own id and ids of zero or below are never subscribed.
        if (uid == s.myId || uid <= 0) return
        for (st in STREAMS) {
            try {
                s.tt.enableAudioBlockEvent(uid, st, fmt, on)
            } catch (e: Exception) {
                CrashReport.nonFatal("bridge listen", e)
            }
        }
        // Turning a user off also drops any audio already buffered for them.
        if (!on)
            synchronized(this) {
                val m = if (s === a) fromA else fromB
                for (st in STREAMS) m.remove(key(uid, st))
            }
    }

    /** Subscribe to every user in the session's current channel and unsubscribe others. */
    private fun listen(s: Session, on: Boolean) {
        val mine = s.myChannelId
        // A user is enabled only when you are in a channel and they are in that same channel; with
        // on false, every user is disabled.
        for (u in s.users.values) listenUser(s, u.nUserID, on && mine > 0 && u.nChannelID == mine)
    }

    /** We joined a channel — repoint this session's listens at it. */
    fun onMyChannelChanged(s: Session) {
        if (!has(s)) return
        // Drops every buffer of this side, because the talkers from the old channel no longer
        // apply.
        synchronized(this) { (if (s === a) fromA else fromB).clear() }
        listen(s, true)
        s.reapplyAllSubs()
    }

    /** A remote user changed channels. */
    fun onUserChanged(s: Session, uid: Int, chan: Int) {
        if (!has(s)) return
        // A channel id of 0, meaning the user left, disables them.
        listenUser(s, uid, chan > 0 && chan == s.myChannelId)
    }

    /** A remote user disconnected entirely. */
    fun onUserGone(s: Session, uid: Int) {
        if (has(s)) listenUser(s, uid, false)
    }

    /** Either end connection ended — tear down so we don't send to/from a dead library. */
    fun onSessionGone(s: Session) {
        // A pending preset is cancelled too if either of its servers matches the closed session by
        // entry key.
        if (has(s)) stop(reason = "Bridge stopped: ${s.title} was closed.")
        waiting?.let {
            if (it.a.key == s.entry.key || it.b.key == s.entry.key) waiting = null
        }
    }

    /** A remote user's audio block arrived — acquire it, convert it and buffer it
     *  for that talker. */
    fun onAudioBlock(s: Session, uid: Int) {
        if (!has(s) || uid == s.myId) return
        for (st in STREAMS) {
            // Each stream is acquired separately; an exception counts as no block for that stream.
            val blk = try { s.tt.acquireUserAudioBlock(st, uid) } catch (_: Exception) { null }
            if (blk != null) pushAudio(s, uid, st, blk)
        }
    }

    private fun pushAudio(s: Session, uid: Int, st: Int, blk: AudioBlock) {
        // toStereo returns null for blocks that are empty or not at RATE, so those are silently
        // dropped.
        val frame = toStereo(blk) ?: return
        synchronized(this) {
            (if (s === a) fromA else fromB).getOrPut(key(uid, st)) { Fifo() }.push(frame, frame.size)
        }
    }

    /** Relay a channel text from one end to the other, so the channel discussion
     *  continues across servers. Sent only while audio is bridged. */
    fun onChannelText(s: Session, name: String, text: String, channel: Int) {
        // Only texts sent to your own channel on a bridged session are relayed.
        if (!running || !relayText || !has(s) || channel != s.myChannelId) return
        val target = other(s)
        if (target == null || target.state != Session.State.LOGGED_IN || target.myChannelId <= 0) return
        // For example, "hi" from bob on a session titled A arrives as "[A] bob: hi".
        target.sendChannel("[${s.title}] $name: $text")
    }

    /**
     * The microphone counts as open when the session is transmitting, or when it uses voice
     * activation and voice is currently active.
     */
    private fun talkingOn(s: Session?): Boolean = when {
        s == null -> false
        svc.mic.tx.contains(s) -> true
        svc.mic.vox.contains(s) && svc.mic.voxActive -> true
        else -> false
    }

    /**
     * Called with a frame of your microphone. While it is open on either side
     * the frame is queued as stereo for the bridge loop.
     */
    fun micFrame(pcm: ShortArray, channels: Int) {
        if (!running || (!talkingOn(a) && !talkingOn(b))) return
        // Mono input is duplicated into both channels, so [10, 20] becomes [10, 10, 20, 20]; the
        // output length is fixed at FRAME stereo frames.
        val frame = if (channels == 2) pcm.copyOf() else ShortArray(FRAME_SAMPLES) { i ->
            pcm[i / 2]
        }
        synchronized(this) {
            micQ.addLast(frame)
            // Keeps at most 10 frames (200 ms) by dropping the oldest, so microphone latency stays
            // bounded.
            while (micQ.size > 10) micQ.removeFirst()
        }
    }

    private fun loop() {
        try {
            loopInner()
        } catch (e: Throwable) {
            CrashReport.nonFatal("bridge loop", e)
            // Stop is posted to the main thread, where the rest of the bridge control runs.
            if (loopOn) svc.main.post { stop("The bridge stopped because of an error.") }
        }
    }

    private fun loopInner() {
        // Raises the Linux scheduling priority of this thread on top of the Java priority set in
        // start.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val outA = Out(); val outB = Out()
        // Deadlines advance from a fixed start, so time spent sleeping or working does not add up
        // as drift.
        var next = System.nanoTime()
        while (loopOn) {
            next += 20_000_000L  // 20 ms
            val sa = a; val sb = b
            // Int mixes let several talkers sum beyond the 16-bit range until clipFrame clamps
            // them.
            val mixB = IntArray(FRAME_SAMPLES)   // B's talkers, heard on A
            val mixA = IntArray(FRAME_SAMPLES)   // A's talkers, heard on B
            var gotA = false; var gotB = false
            val micStereo: ShortArray?
            synchronized(this) {
                // Mix each side's talkers into the frame for the other side.
                if (dir != DIR_B_TO_A) for (f in fromA.values) if (f.addTo(mixA, volAB)) gotB = true
                if (dir != DIR_A_TO_B) for (f in fromB.values) if (f.addTo(mixB, volBA)) gotA = true
                // Drop whatever this leg does not use.
                if (dir == DIR_B_TO_A) for (f in fromA.values) f.len = 0
                if (dir == DIR_A_TO_B) for (f in fromB.values) f.len = 0
                micStereo = micQ.removeFirstOrNull()
            }
            val talkA = talkingOn(sa)
            val talkB = talkingOn(sb)
            // The microphone goes to the server it is open on, and across to the
            // other one unless the direction excludes it.
            if (micStereo != null && (talkA || talkB)) {
                // For example, with the mic open on A and dir 2, only this line fires and A hears
                // it; with dir 1, the next line also sends it to B.
                if (talkA || (talkB && dir != DIR_A_TO_B)) { add(mixB, micStereo); gotA = true }
                if (talkB || (talkA && dir != DIR_B_TO_A)) { add(mixA, micStereo); gotB = true }
            }
            // clipFrame may still return null for a quiet mix, which Out treats as silence.
            if (sa != null) outA.send(sa, if (gotA) clipFrame(mixB) else null)
            if (sb != null) outB.send(sb, if (gotB) clipFrame(mixA) else null)
            // Counts ticks that had any source, even when clipFrame judged the frame silent.
            if (gotB) sentAB++
            if (gotA) sentBA++
            val wait = next - System.nanoTime()
            // Sleeps until the next deadline; if more than 200 ms behind, the schedule restarts
            // now instead of rushing catch-up frames.
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            else if (wait < -200_000_000) next = System.nanoTime()
        }
    }

    private fun add(mix: IntArray, s: ShortArray) {
        // Stops at the shorter array, so a short microphone frame fills only the start of the mix.
        val n = minOf(mix.size, s.size)
        for (i in 0 until n) mix[i] += s[i]
    }

    /**
     * Clips a mixed frame to 16 bits. A frame whose peak stays below the
     * silence threshold returns null, so a quiet leg can close its stream.
     */
    private fun clipFrame(m: IntArray): ShortArray? {
        // For example, 40000 becomes 32767; if no absolute value reaches SILENCE (40), the frame
        // is treated as silence.
        val out = ShortArray(m.size)
        var peak = 0
        for (i in m.indices) {
            val v = m[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            if (abs(v) > peak) peak = abs(v)
            out[i] = v.toShort()
        }
        if (peak < SILENCE) return null
        return out
    }

    /**
     * A ring buffer of interleaved samples per talker that waits for START_BUF samples before
     * playing, which absorbs network jitter.
     */
    private class Fifo {
        val buf = ShortArray(MAX_BUF)
        var start = 0
        var len = 0
        var playing = false
        fun push(src: ShortArray, n: Int) {
            for (i in 0 until n) {
                // When full, the oldest sample is dropped, so the buffer always holds the newest
                // MAX_BUF samples.
                if (len == buf.size) { start = (start + 1) % buf.size; len-- }
                buf[(start + len) % buf.size] = src[i]; len++
            }
        }
        /** Adds min(FRAME_SAMPLES, len) samples into [out] at [vol] percent.
         *  Returns true if anything was added. */
        fun addTo(out: IntArray, vol: Int): Boolean {
            // For example, with 1920 samples buffered and not yet playing, nothing plays; once
            // 3840 are buffered, 1920 play per tick until fewer remain.
            if (!playing && len < START_BUF) return false
            playing = true
            val n = minOf(len, FRAME_SAMPLES)
            // Integer division truncates: a sample of 101 at volume 50 becomes 50.
            for (i in 0 until n) out[i] += buf[(start + i) % buf.size] * vol / 100
            start = (start + n) % buf.size; len -= n
            if (n < FRAME_SAMPLES) playing = false  // drained: rebuild before resuming
            return n > 0
        }
    }

    /**
     * Holds the injected stream state for one destination session; the loop keeps one Out for A
     * and one for B.
     */
    private class Out {
        private var stream = 0
        /**
         * Each new burst takes the next id, so a reopened stream never reuses the id of the one
         * just closed.
         */
        private var nextId = 50000
        private var quiet = 0
        /**
         * Sends one frame; null is silence, which keeps the stream open for
         * HANGOVER frames before it is closed.
         */
        fun send(s: Session, f: ShortArray?) {
            if (f == null) {
                // After HANGOVER zero frames have been sent, the 16th silent tick closes the
                // stream.
                if (stream != 0 && ++quiet > HANGOVER) {
                    s.tt.insertAudioBlock(AudioBlock())
                    stream = 0
                }
                // With no stream open, silence sends nothing.
                if (stream == 0) return
            } else quiet = 0
            if (stream == 0) stream = nextId++
            val frame = f ?: ShortArray(FRAME_SAMPLES)
            // Samples are written as 16-bit little-endian: -2 becomes the bytes 0xFE, 0xFF.
            val pcm = ByteArray(frame.size * 2)
            for (i in frame.indices) {
                val v = frame[i].toInt()
                pcm[i * 2] = (v and 0xff).toByte(); pcm[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
            }
            val m = AudioBlock()
            m.nStreamID = stream
            m.nSampleRate = RATE
            m.nChannels = CH
            m.lpRawAudio = pcm
            // nSamples counts stereo frames per channel (960), not interleaved values (1920).
            m.nSamples = FRAME
            m.uSampleIndex = 0
            // A rejected block ends the stream; the next frame starts a new one.
            if (!s.tt.insertAudioBlock(m)) {
                s.tt.insertAudioBlock(AudioBlock())
                stream = 0
            }
        }
    }

    companion object {
        const val RATE = 48000                     // 48 kHz
        const val CH = 2                           // stereo
        const val FRAME = 960                      // 20 ms @ 48 kHz
        /**
         * Interleaved values per frame: 960 × 2 = 1920.
         */
        private const val FRAME_SAMPLES = FRAME * CH
        private const val START_BUF = FRAME * 4    // buffer 40 ms before resuming a voice
        /**
         * 28800 interleaved values, which is 14400 stereo frames, or 300 ms at RATE.
         */
        private const val MAX_BUF = FRAME * CH * 15 // ≤ 300 ms — caps the latency added
        /**
         * A peak threshold in 16-bit sample units, checked by clipFrame.
         */
        private const val SILENCE = 40
        private const val HANGOVER = 15    // ~300 ms of silence before closing a stream

        /** Convert one decoded voice block to interleaved stereo. */
        private fun toStereo(blk: AudioBlock): ShortArray? {
            val pcm = blk.lpRawAudio ?: return null
            // At least 1, so the size division below can never divide by zero.
            val ch = blk.nChannels.coerceAtLeast(1)
            // Limited by the bytes actually present: 1920 bytes of stereo give 480 frames, even if
            // nSamples claims more.
            val n = minOf(blk.nSamples, pcm.size / (ch * 2))
            if (n <= 0 || blk.nSampleRate != RATE) return null  // we only bridge at the codec rate
            val s = ShortArray(n * 2)
            fun samp(frame: Int, c: Int): Short {
                val i = (frame * ch + c) * 2
                // Decodes a 16-bit little-endian sample; the low byte is masked so its sign is not
                // extended.
                return ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort()
            }
            // Mono is copied to both channels; channels beyond the second are ignored.
            for (i in 0 until n) { s[i * 2] = samp(i, 0); s[i * 2 + 1] = samp(i, if (ch >= 2) 1 else 0) }
            return s
        }
    }

    /** A saved bridge waiting for both of its servers to join their channels. */
    private var waiting: Preset? = null

    fun isWaiting() = waiting != null

    /** Connects both servers of a saved bridge; [tick] starts the bridge once
     *  both have joined their channels. */
    fun startSaved(p: Preset) {
        // A running bridge is stopped first, so only one bridge, running or pending, exists at a
        // time.
        if (running) stop()
        waiting = p
        for ((e, c) in listOf(p.a to p.aChan, p.b to p.bChan)) {
            // Each server is reconnected straight into the saved channel, with monitor mode off,
            // because start rejects monitor sessions.
            val entry = e.copy(channel = c, monitorMode = "normal")
            if (e.tag.isNotEmpty()) entry.listing = "second"
            // A server that already has a session is that session, reconnected; no second login.
            val open = svc.sessions.firstOrNull { it.entry.key == entry.key }
            if (open == null) svc.connect(entry, false)
            else { open.disconnect(); open.entry = entry; open.monitor = false; open.connect() }
        }
        svc.speech.speak("Connecting both servers for the bridge ${p.name}.")
    }

    /** Starts a waiting saved bridge once both servers are logged in and joined. */
    fun tick() {
        val w = waiting ?: return
        if (running) { waiting = null; return }
        // Sessions are matched by entry key; the method returns quietly until both exist and have
        // joined, so it must be called repeatedly.
        val sa = svc.sessions.firstOrNull { it.entry.key == w.a.key } ?: return
        val sb = svc.sessions.firstOrNull { it.entry.key == w.b.key } ?: return
        if (sa.state != Session.State.LOGGED_IN || sb.state != Session.State.LOGGED_IN) return
        if (sa.myChannelId <= 0 || sb.myChannelId <= 0) return  // waiting on a finished join
        waiting = null
        val err = start(sa, sb, w.dir, w.text)
        svc.speech.speak(err ?: "Bridge ${w.name} is on.")
    }

    fun presets(): List<Preset> = try {
        // Reads the "bridges" preference, defaulting to an empty array; one malformed entry
        // empties the whole list.
        val arr = JSONArray(svc.prefs.sp.getString("bridges", "[]"))
        (0 until arr.length()).map { Preset.from(arr.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }

    fun savePresets(list: List<Preset>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        // Replaces the stored array as a whole, so callers pass the complete list.
        svc.prefs.edit { putString("bridges", arr.toString()) }
    }

    /** The current bridge as a preset — which servers and channels are bridged. */
    fun current(name: String): Preset? {
        val sa = a ?: return null
        val sb = b ?: return null
        // The channel is stored as a path from channelPath, which startSaved later passes back as
        // the entry's channel.
        return Preset(name, sa.entry.copy(), sa.channelPath(sa.myChannelId),
            sb.entry.copy(), sb.channelPath(sb.myChannelId), dir, relayText)
    }

    /**
     * Explain what is arriving and what is leaving: seconds sent each way,
     * the streams being listened to and where the microphone is open.
     */
    fun soundCheck(): String {
        val sa = a ?: return "No bridge is running."
        // If a is set but b is not, the result is an empty string.
        val sb = b ?: return ""
        val received = synchronized(this) {
            "${fromA.size} streams from ${sa.title}, ${fromB.size} from ${sb.title}"
        }
        val mic = when {
            talkingOn(sa) && talkingOn(sb) -> "open on both."
            talkingOn(sa) -> "open on ${sa.title}."
            talkingOn(sb) -> "open on ${sb.title}."
            else -> "closed."
        }
        // The counters tick 50 times per second, so 1234 ticks report as 24 seconds because of
        // integer division.
        return "Sound sent so far: ${sentAB / 50} seconds from ${sa.title} to ${sb.title}, " +
            "${sentBA / 50} seconds from ${sb.title} to ${sa.title}. " +
            "Listening to $received. Your microphone: $mic"
    }

}
