/*
 * Streams a playlist of local files or links into a channel, for one session at a time. play()
 * turns the current item into a playable path: media-page links are resolved on a background
 * thread and handed back on the main thread, http(s) links go through LinkProxy, and URIs are
 * copied to a cache file. start() then passes the path to the SDK. SDK status reports arrive in
 * onStatus, which moves to the next track when one finishes and sends failures to skipAfterError.
 * resolveToken and userStopped are checked when a delayed or background result comes back, so
 * results from an older play() or after stop() are dropped.
 */
package org.telnovio.teamtalkgo.tt

import android.net.Uri
import dk.bearware.AudioPreprocessor
import dk.bearware.AudioPreprocessorType
import dk.bearware.Codec
import dk.bearware.MediaFileInfo
import dk.bearware.MediaFilePlayback
import dk.bearware.MediaFileStatus
import dk.bearware.SoundLevel
import dk.bearware.StreamType
import dk.bearware.TTAudioPreprocessor
import dk.bearware.VideoCodec
import java.io.File
import kotlin.concurrent.thread
import org.telnovio.teamtalkgo.CrashReport

class MediaStreamer(private val svc: TTService) {

    data class Item(val title: String, val uri: String, val isUrl: Boolean)

    var session: Session? = null
        private set
    /**
     * Cached copy of the current local-file track; stopNative and a finished track delete it, so
     * only one copy is kept at a time.
     */
    private var cachedFile: File? = null
    /**
     * Set by stop() and cleared when a resolve or stream begins; while set, late resolve results
     * and a finish report do not move to the next track.
     */
    private var userStopped = false
    /** A page-URL track currently being resolved to audio. */
    var resolving: String? = null
        private set
    /** Incremented per play(); stale resolves are ignored (track changed/stopped meanwhile). */
    private var resolveToken = 0
    /**
     * Compared by identity in isLoadingFor, so a different session object with the same data never
     * counts as loading.
     */
    private var loadingFor: Session? = null
    /** Consecutive tracks that failed to resolve/start; stops endless skipping. */
    private var errorsInRow = 0
    // volume: gain of the streamed feed; myVolume: how loud you hear your own stream.
    var volume = svc.prefs.sp.getInt("stream_volume", 30)   // %, for the feed
    var myVolume = svc.prefs.sp.getInt("my_stream_volume", 50)
        private set

    val playlist = ArrayList<Item>()
    var index = -1; private set
    var elapsedMs = 0; private set
    var durationMs = 0; private set
    var paused = false; private set
    var shuffle = false
    /**
     * Compared as literal strings; any value other than "one" or "all" behaves like "off".
     */
    var repeat = "off" // off, one, all

    /**
     * With no argument this is true for any active stream; with a session, only for that exact
     * instance.
     */
    fun isStreaming(s: Session? = null): Boolean = session != null && (s == null || s === session)

    /** Resolving a link = trying to start. */
    fun isLoadingFor(s: Session): Boolean = resolving != null && loadingFor === s

    fun getCurrent(): Item? = playlist.getOrNull(index)

    /**
     * Example: "Streaming: Song, 1:05 of 3:20, item 2 of 5." When durationMs is 0, only the
     * elapsed time is shown.
     */
    fun statusText(): String {
        val cur = getCurrent() ?: return "No stream is active."
        if (session == null)
            return "Stopped. Next: ${cur.title}."
        val time = buildString {
            if (durationMs > 0) append("${fmt(elapsedMs)} of ${fmt(durationMs)}") else append(fmt(elapsedMs))
        }
        val state = if (paused) "Paused: " else "Streaming: "
        return "$state${cur.title}, $time, item ${index + 1} of ${playlist.size}."
    }

    fun setItems(items: List<Item>, startAt: Int = 0) {
        stop()
        playlist.clear()
        playlist.addAll(items)
        // Only the upper end is clamped: an empty list gives -1, so getCurrent() returns null and
        // statusText reports no stream.
        index = startAt.coerceAtMost(items.size - 1)
        svc.changed(null)
    }

    /**
     * The default turns the initial -1 into the first item.
     */
    fun play(s: Session, i: Int = index.coerceAtLeast(0)) {
        if (playlist.isEmpty()) return
        // Stops the old stream and deletes its cache file before index moves.
        stopNative()
        resolving = null
        index = i.coerceIn(0, playlist.size - 1)
        val item = playlist[index]
        // Each call makes earlier tokens stale; both the typing callback and the resolve result
        // compare against this value.
        val token = ++resolveToken
        if (item.isUrl && WebLinks.isPage(item.uri)) {
            // Media pages are not files: resolve to a direct audio URL first.
            userStopped = false
            resolving = item.title
            loadingFor = s
            svc.changed(s)
            // Typing indicator while the link resolves (skipped if it is already ready).
            if (!WebLinks.isReady(item.uri)) svc.main.postDelayed({
                // Fires only if this play() is still the latest one, still resolving and not
                // stopped.
                if (token == resolveToken && resolving != null && !userStopped)
                    svc.event(s, "typing", null, false)
            }, 3000)
            thread(name = "web-link") {
                val audio = try {
                    WebLinks.resolve(svc, item.uri)
                } catch (e: Exception) {
                    null
                }
                svc.main.post {
                    // Drops the result if another play() or a stop() happened during the resolve.
                    if (token != resolveToken || userStopped) return@post
                    resolving = null
                    if (audio == null) {
                        svc.sysLine(s, "Could not get the audio of ${item.title}.")
                        skipAfterError(s)
                        return@post
                    }
                    // Show the video's real title instead of the pasted link.
                    val named = if (audio.title.isNullOrBlank() || item.title != item.uri) item
                    else item.copy(title = audio.title)
                    // Checked by identity because the playlist or index may have changed while the
                    // link was resolving.
                    if (playlist.getOrNull(index) === item) playlist[index] = named
                    // Resolved URLs stream through the local relay.
                    start(s, named, LinkProxy.local(audio.url, audio.headers))
                }
            }
            return
        }
        val path = if (item.isUrl) {
            // Only http and https go through the relay; other schemes are passed through
            // unchanged.
            if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(item.uri)) LinkProxy.local(item.uri)
            else item.uri
        } else {
            val f = svc.copyToCache(Uri.parse(item.uri), item.title)
            if (f != null) cachedFile = f
            f?.absolutePath
        }
        if (path == null) {
            svc.sysLine(s, "Could not read ${item.title}.")
            skipAfterError(s)
            return
        }
        start(s, item, path)
    }

    /** SDK handoff + status + preloading, shared by local files and resolved links. */
    private fun start(s: Session, item: Item, path: String) {
        val mfp = playback(0, false)
        // Audio only: the video codec is set to none for start and for update.
        val vc = VideoCodec().apply { nCodec = Codec.NO_CODEC }
        if (!s.tt.startStreamingMediaFileToChannel(path, mfp, vc)) {
            svc.sysLine(s, "Could not stream ${item.title}.")
            skipAfterError(s)   // local file that can't open: same endless-skip protection
            return
        }
        // The session is recorded only after the SDK accepted the stream, so a failed start leaves
        // session untouched.
        session = s
        paused = false
        userStopped = false
        elapsedMs = 0
        durationMs = 0
        s.applyStatus()
        // Make your own stream audible, and check it again shortly after the start.
        hearOwn(s)
        // Checks again after 1200 ms, but only if the same session is still streaming; errors are
        // ignored.
        svc.main.postDelayed({
            if (session === s) try {
                s.ensureHearOwnMedia()
            } catch (e: Exception) {
            }
        }, 1200)
        svc.event(s, "stream_start", null, false)
        svc.changed(s)
        prepareNext()
    }

    /** Preload the next web-link track so skips start instantly (no-op for file tracks). */
    fun prepareNext() {
        if (playlist.isEmpty()) return
        // Not shuffling: the next item plus, with repeat "all", the first one. On the last item
        // only the first qualifies.
        val upcoming = if (shuffle) playlist.map { it.uri }
        else listOfNotNull(playlist.getOrNull(index + 1)?.uri,
            if (repeat == "all") playlist.getOrNull(0)?.uri else null)
        // On shuffle the next track is unknown, so nothing is prefetched.
        WebLinks.prefetch(svc, upcoming.filter(WebLinks::isPage).take(if (shuffle) 0 else 2))
    }

    /**
     * Example with 3 items: the first and second failures in a row skip ahead; the third reaches
     * 3, resets the count and stops. A single-item list stops on its first failure. MFS_STARTED
     * and MFS_FINISHED reset the count.
     */
    private fun skipAfterError(s: Session) {
        errorsInRow++
        if (errorsInRow < playlist.size && playlist.size > 1) next(s) else {
            errorsInRow = 0
            stop()
        }
    }

    private fun playback(uOffsetMSec: Int, bPaused: Boolean): MediaFilePlayback {
        val mfp = MediaFilePlayback()
        mfp.uOffsetMSec = uOffsetMSec
        mfp.bPaused = bPaused
        val preprocess = AudioPreprocessor()
        preprocess.nPreprocessor = AudioPreprocessorType.TEAMTALK_AUDIOPREPROCESSOR
        val tt = TTAudioPreprocessor()
        // Multiplies before dividing, so volume 30 gives 30% of the default gain, rounded down by
        // integer division.
        tt.nGainLevel = SoundLevel.SOUND_GAIN_DEFAULT * volume / 100
        tt.bMuteLeftSpeaker = false
        tt.bMuteRightSpeaker = false
        preprocess.ttpreprocessor = tt
        mfp.audioPreprocessor = preprocess
        return mfp
    }

    private fun update(uOffsetMSec: Int) {
        val s = session ?: return
        val vc = VideoCodec().apply { nCodec = Codec.NO_CODEC }   // see start()
        s.tt.updateStreamingMediaFileToChannel(playback(uOffsetMSec, paused), vc)
    }

    /**
     * With nothing streaming, this starts the active session at the current index instead of
     * toggling.
     */
    fun pauseResume() {
        if (session == null) {
            svc.activeSession?.let { play(it) }
            return
        }
        paused = !paused
        update(-1)
        svc.changed(session)
    }

    fun seek(deltaMs: Int) {
        session ?: return
        var pos = (elapsedMs + deltaMs).coerceAtLeast(0)
        // Example: elapsed 170000 plus 30000 with duration 180000 is clamped to 179500; negative
        // results become 0.
        if (durationMs > 0) pos = pos.coerceAtMost(durationMs - 500)
        update(pos)
    }

    /** How loud you hear your own stream, in %. */
    fun setMyVolume(p: Int) {
        myVolume = p.coerceIn(0, 100)
        svc.prefs.edit { putInt("my_stream_volume", myVolume) }
        session?.let { applyMyVolume(it) }
    }

    fun applyMyVolume(s: Session) {
        if (s.myId > 0) try {
            // Doubled first, so 50% passes 100 to volumeToTT. Skipped until the session has a user
            // id; SDK errors are ignored.
            s.tt.setUserVolume(s.myId, StreamType.STREAMTYPE_MEDIAFILE_AUDIO, Session.volumeToTT(myVolume * 2))
        } catch (e: Exception) { }
    }

    /** Stream gain in %, applied live to a running stream. */
    fun setVolumePercent(p: Int) {
        volume = p.coerceIn(0, 100)
        svc.prefs.edit { putInt("stream_volume", volume) }
        update(-1)
    }

    fun next(s: Session? = session ?: svc.activeSession) {
        s ?: return
        if (playlist.isEmpty()) return
        val n = if (shuffle && playlist.size > 1) {
            var r: Int
            // Draws again until the result differs from the current index; the size check above
            // guarantees another index exists.
            do { r = (0 until playlist.size).random() } while (r == index)
            r
        } else index + 1
        // Past the end: repeat "all" wraps to the start; otherwise playback stops.
        if (n >= playlist.size) {
            if (repeat == "all") play(s, 0) else stop()
            return
        }
        play(s, n)
    }

    fun previous(s: Session? = session ?: svc.activeSession) {
        s ?: return
        if (playlist.isEmpty()) return
        // Wraps from the first item, or from -1, to the last one.
        val n = if (index <= 0) playlist.size - 1 else index - 1
        play(s, n)
    }

    fun stop() {
        // Set before the native stop, so a resolve or finish report that comes in later does not
        // start another track.
        userStopped = true
        resolving = null   // a late resolve result is ignored too
        stopNative()
        val s = session
        session = null
        paused = false
        if (s != null) {
            s.applyStatus()
            hearOwn(s)
            svc.event(s, "stream_stop", null, false)
            svc.changed(s)
        } else svc.changed(null)
    }

    /** Stream sound back into your headphones; called after every start and stop. */
    fun hearOwn(s: Session) {
        try {
            s.reapplyAllSubs()
        } catch (e: Exception) {
            CrashReport.nonFatal("hear own stream", e)
        }
    }

    /**
     * Must run while session still holds the old value; stop() and play() clear or replace it only
     * afterwards.
     */
    private fun stopNative() {
        session?.tt?.stopStreamingMediaFileToChannel()
        cachedFile?.delete()
        cachedFile = null
    }

    /** The session died, so the native stream died with it: the data must match. */
    fun onSessionGone(s: Session) {
        if (session === s) {
            session = null
            paused = false
        }
    }

    fun onStatus(s: Session, info: MediaFileInfo) {
        // Reports from other sessions, or ones arriving after session was cleared, are ignored.
        if (s !== session) return
        elapsedMs = info.uElapsedMSec
        durationMs = info.uDurationMSec
        when (info.nStatus) {
            MediaFileStatus.MFS_STARTED -> errorsInRow = 0
            MediaFileStatus.MFS_FINISHED -> {
                errorsInRow = 0
                if (!userStopped) {
                    // session is cleared before play/next, so if it is still null afterwards, no
                    // new track started.
                    cachedFile?.delete(); cachedFile = null
                    session = null
                    if (repeat == "one") play(s, index) else next(s)
                    if (session == null && resolving == null) {   // repeat off, queue ended
                        s.applyStatus(); hearOwn(s)
                    }
                }
            }
            MediaFileStatus.MFS_ABORTED -> {
                session = null
                // The native stream is gone.
                s.applyStatus(); hearOwn(s)
            }
            MediaFileStatus.MFS_ERROR -> {
                // Uses an empty title if the index no longer points at an item.
                svc.sysLine(s, "Streaming failed: ${getCurrent()?.title ?: ""}.")
                session = null
                skipAfterError(s)
                // As after the last track: nothing new started, so the status drops the stream.
                if (session == null && resolving == null) { s.applyStatus(); hearOwn(s) }
            }
        }
    }

    companion object {
        /**
         * Example: 3725000 ms gives "1:02:05"; 65000 ms gives "1:05". Milliseconds are truncated.
         */
        fun fmt(ms: Int): String {
            val sec = ms / 1000
            return if (sec >= 3600) String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
            else String.format("%d:%02d", sec / 60, sec % 60)
        }
    }
}
