/*
 * Captures other apps' playback audio through a MediaProjection and a playback-capture
 * AudioRecord, optionally mixes in queued microphone frames, and feeds 20 ms stereo blocks to one
 * session's TeamTalk instance. start() gets the projection, sets up a tiny virtual display, builds
 * the recorder, resets the diagnostics and spawns a worker thread running loop and loopInner.
 * stop() tears this down in reverse order; it is also posted from the projection's onStop and
 * after a worker failure. The microphone path is decoupled: micFrame fills a bounded queue that
 * the worker drains one frame per phone frame, while wantMic claims or releases the mic on the
 * main thread. Volatile fields carry the running flag, the volume and the counters between the
 * worker, the main thread and status queries.
 */
package org.telnovio.teamtalkgo.tt

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.accessibility.AccessibilityManager

import dk.bearware.AudioBlock

import java.util.concurrent.Executors

import org.telnovio.teamtalkgo.CrashReport

/** Streams the phone's playback audio (Android 10+ playback capture) to a channel,
 *  optionally mixed with the microphone. */
class AppAudioStreamer(private val svc: TTService) {
    /**
     * Written by start and stop and polled by the worker between reads; it is volatile so the loop
     * sees stop() clear it and exits.
     */
    @Volatile var running = false
        private set
    /**
     * Set at start when the source includes the mic or the user was already transmitting; stop()
     * combines it with the source to decide whether to resume transmission.
     */
    @Volatile var micOn = false
    /** True while the stream is mixing in the microphone. */
    val micOpen get() = running && micWanted
    var session: Session? = null
        private set
    var appLabel: String = ""
        private set
    /**
     * Percentage applied to phone samples in loopInner, reloaded from prefs at each start; at 30,
     * a sample of 10000 becomes 3000.
     */
    @Volatile var appVolume: Int = 30
    private var capture: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Guarded by synchronizing on itself, because micFrame adds and the worker removes from
     * different threads; each entry holds the samples and their channel count.
     */
    private val micQueue = ArrayDeque<Pair<ShortArray, Int>>()

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null


    private var displayThread: HandlerThread? = null
    private var reader: ImageReader? = null


    /** Stream diagnostics, reported by checkText(). */
    @Volatile private var framesRead = 0L
    @Volatile private var phonePeak = 0
    @Volatile private var micPeak = 0
    @Volatile private var sentOk = 0L
    @Volatile private var sentFail = 0L
    @Volatile private var startedAt = 0L
    /**
     * Keeps the reason for an Android-initiated stop, so checkText can still report it once
     * running is false; start clears it.
     */
    @Volatile private var lastStop = ""

    /**
     * Null whenever no recorder exists, before the first start or after stop.
     */
    fun captureSessionId(): Int? = capture?.audioSessionId

    /**
     * The source is read live from prefs, so the text follows a preference change made mid-stream.
     */
    fun statusText(): String {
        if (!running) return "Phone audio stream is off."
        val sourceNow = sourceName(source).lowercase()
        val mic = if (source == "internal_mic") if (micOn) ", your microphone is on" else ", your microphone is off" else ""
        return "Streaming $appLabel at $appVolume%, $sourceNow$mic."
    }

    companion object {
        const val RATE = 48000
        /**
         * 48000 / 50 = 960 samples per channel; the buffers in loopInner double this for
         * interleaved stereo.
         */
        const val FRAME = RATE / 50 // 20 ms
        const val TAG = "TTGoStream"
        /**
         * Playback capture needs Android 10 (Q) or later.
         */
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        fun sourceName(src: String) = when (src) {
            "internal_mic" -> "Internal sound and microphone"
            else -> "Internal sound only"
        }

        /**
         * The result code and data returned from this intent are what start() hands to
         * getMediaProjection.
         */
        fun consentIntent(ctx: Context): Intent =
            (ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .createScreenCaptureIntent()
    }

    /** UIDs of enabled screen readers, so their speech can ride along in the stream. */
    private fun screenReaderUids(): List<Int> {
        val am = svc.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // mapNotNull drops services with no resolved uid; distinct keeps one entry when a package
        // offers several spoken-feedback services.
        return am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            .mapNotNull { it.resolveInfo?.serviceInfo?.applicationInfo?.uid }
            .distinct()
    }

    /**
     * Returns null on success or a message to show the user; calling stop() first releases any
     * previous projection, recorder and thread before new ones are made.
     */
    fun start(s: Session, resultCode: Int, data: Intent, uids: List<Int>, label: String): String? {
        stop()
        val mpm = svc.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Any exception is turned into null, which falls through to the error return.
        val mp = try { mpm.getMediaProjection(resultCode, data) } catch (e: Exception) {
            Log.w(TAG, "getMediaProjection", e); null
        } ?: return "Android did not allow streaming the phone audio."
        projection = mp
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // Fires when the phone locks or the user stops it from the status bar.
                // Post so the release is not from within Android's own callback.
                svc.main.post {
                    // When our own stop() already ran, running is false or a newer projection is
                    // in use, and this does nothing, so the user is not told that Android stopped
                    // the stream.
                    if (running && projection === mp) { lastStop = "Android stopped the stream: the phone locked, or it was stopped from the status bar."; svc.speech.speak(lastStop); stop() }
                }
            }
        }, svc.main)
        // A tiny virtual display on the projection; its frames are read and discarded.
        try {
            // Image callbacks get their own HandlerThread instead of the main thread;
            // releaseDisplay quits it.
            val t = HandlerThread("StreamDisplay").apply { start() }
            displayThread = t
            val handler = Handler(t.looper)
            // A 2×2 surface holding at most two images; the listener closes every latest image so
            // the reader's queue never fills up.
            val rdr = ImageReader.newInstance(2, 2, PixelFormat.RGBA_8888, 2)
            rdr.setOnImageAvailableListener({ r -> try { r.acquireLatestImage()?.close() } catch (_: Exception) {} }, handler)
            reader = rdr
            // A failure here is only logged; capture goes on without the display.
            display = mp.createVirtualDisplay("TeamTalkGoStream", 2, 2, 1,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rdr.surface, null, handler)
        } catch (e: Exception) { Log.w(TAG, "stream display", e) }


        // Screen-reader speech is included only when the preference says so.
        val speechHeard = svc.prefs.shareWithReader
        // Fetched in both modes: the uid mode can add these readers, the system-wide mode can
        // exclude them.
        val readers = screenReaderUids()
        val cfg = AudioPlaybackCaptureConfiguration.Builder(mp).apply {
            // With chosen uids, matching is by uid alone, so readers are heard only when
            // speechHeard adds them.
            if (uids.isNotEmpty()) {
                // Capture exactly the chosen apps.
                for (u in uids) addMatchingUid(u)
                if (speechHeard) for (u in readers) addMatchingUid(u)
            } else {
                // System-wide: media, games and unknown usages.
                addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                addMatchingUsage(AudioAttributes.USAGE_GAME)
                addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                // Never capture our own playback.
                excludeUid(android.os.Process.myUid())
                // In system-wide mode screen readers are cut out unless the preference wants their
                // speech heard.
                if (!speechHeard) for (u in readers) excludeUid(u)
            }
        }.build()
        val fmt = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            // FRAME * 4 * 8 = 960 × 4 bytes per stereo 16-bit sample pair × 8 = 30720 bytes, eight
            // 20 ms frames; maxOf keeps at least the platform minimum.
            AudioRecord.Builder().setAudioFormat(fmt).setBufferSizeInBytes(maxOf(min, FRAME * 4 * 8))
                .setAudioPlaybackCaptureConfig(cfg).build()
        } catch (e: Exception) { Log.w(TAG, "capture", e); releaseDisplay(); mp.stop(); projection = null; return "Could not start the stream: ${e.message}" }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); releaseDisplay(); mp.stop(); projection = null
            return "Could not start the stream."
        }
        capture = rec
        // Transmission must be queried before stopVoiceFor ends it; if the user was talking, the
        // mic stays on for the stream.
        val wasTalking = svc.isTransmitting(s)
        svc.stopVoiceFor(s)
        appVolume = svc.prefs.shareVolume
        // Counters are reset before running becomes true, so neither the worker nor checkText sees
        // the previous stream's numbers.
        framesRead = 0; phonePeak = 0; micPeak = 0; sentOk = 0; sentFail = 0; startedAt = System.currentTimeMillis(); lastStop = ""
        session = s; appLabel = label; running = true
        micOn = source == "internal_mic" || wasTalking
        micPaused = svc.micYielded
        // Log when Android silences this capture.
        silencedBySystem = false
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                // The callback lists every client's recording; only the one with this recorder's
                // session id matters.
                val mine = configs?.firstOrNull { it.clientAudioSessionId == rec.audioSessionId } ?: return
                val nowSilenced = mine.isClientSilenced
                if (nowSilenced && !silencedBySystem) Log.w(TAG, "Android silences the stream capture")
                silencedBySystem = nowSilenced
            }
        }
        // Registration failure is ignored and recCallback stays null, so stop() has nothing to
        // unregister.
        try { rec.registerAudioRecordingCallback(callbackExecutor, cb); recCallback = cb } catch (_: Exception) {}
        rec.startRecording()
        Log.i(TAG, "stream started: $label, uids=$uids, source=$source, volume=$appVolume, recording=${rec.recordingState}")
        // The spoken check after 6 s runs only if this same session is still streaming and the
        // preference asks for it.
        svc.main.postDelayed({
            if (running && this.session === s && svc.prefs.streamCheckSpoken) {
                svc.speech.speak("Stream check. ${checkText()}")
            }
        }, 6000)
        thread = Thread({ loop(s, rec) }, "PhoneAudioStream").apply { priority = Thread.MAX_PRIORITY; start() }
        // After 2 s the display's picture is dropped; comparing the projection by identity keeps a
        // delayed call from touching a newer stream.
        svc.main.postDelayed({ if (running && projection === mp) dropPicture() }, 2000)
        s.applyStatus(); svc.event(s, "stream_start", null, false); svc.changed(s); svc.updateForeground()
        return null
    }

    /**
     * The worker reads this each frame; true stops mixing and releases the mic through wantMic.
     */
    fun pauseMic(p: Boolean) { micPaused = p }

    @Volatile private var micPaused = false

    private var recCallback: AudioManager.AudioRecordingCallback? = null
    /** One thread for the recording callbacks of every stream. */
    private val callbackExecutor = Executors.newSingleThreadExecutor()

    /**
     * What the worker last asked for; the main-thread post in wantMic sets it back to false when
     * the mic cannot be claimed.
     */
    @Volatile private var micWanted = false
    @Volatile private var silencedBySystem = false

    /** Announced right after start, and as a manual check of the stream's state. */
    fun checkText(): String {
        // Lists all active playback on the phone, not just the captured one.
        val am = svc.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Lists every active playback on the phone, whether or not this capture matches it.
        val active = am.activePlaybackConfigurations
        val others = "Sounds playing on the phone now: ${active.size}" +
            (if (active.isEmpty()) "" else " (" + active.joinToString(", ") { usageName(it.audioAttributes.usage) } + ")") + "."
        // When lastStop is empty, the template leaves two spaces, which the replace collapses.
        if (!running) return ("The phone audio stream is off. $lastStop " + others).replace("  ", " ")

        val secs = (System.currentTimeMillis() - startedAt) / 1000
        // A null session or a channel id of zero or less both count as not joined.
        val joined = session?.myChannelId?.let { it > 0 } == true
        val rec = capture?.let { if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) "recording" else "not recording" } ?: "no recorder"
        val silenced = if (silencedBySystem) ", silenced by Android" else ""
        return "Streaming $appLabel for $secs seconds. Phone sound level $phonePeak of 100, capture $rec$silenced. " +
            "Microphone level $micPeak, microphone ${if (micOpen) "on" else "off"}. " +
            "Sent $sentOk blocks, failed $sentFail. " +
            (if (joined) "" else "You are not in a channel. ") + others
    }

    /**
     * Usages not listed are spoken as "type" followed by their number.
     */
    private fun usageName(u: Int) = when (u) {
        AudioAttributes.USAGE_MEDIA -> "media"; AudioAttributes.USAGE_GAME -> "game"
        AudioAttributes.USAGE_UNKNOWN -> "unknown"; AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY -> "screen reader"
        AudioAttributes.USAGE_VOICE_COMMUNICATION -> "voice call"
        AudioAttributes.USAGE_NOTIFICATION -> "notification"; AudioAttributes.USAGE_ASSISTANT -> "assistant"
        else -> "type $u"
    }

    /**
     * Read from prefs on every access, so the worker reacts to a source change within one frame.
     */
    private val source: String get() = svc.prefs.shareSource

    private fun loop(s: Session, rec: AudioRecord) {
        // On any failure (including Error, not just Exception) stop the stream;
        // the mic is closed either way.
        try { loopInner(s, rec) } catch (t: Throwable) { CrashReport.nonFatal("stream loop", t); Log.e(TAG, "stream loop", t)
                // The stop is posted to the main thread because stop() joins this worker thread
                // and would otherwise wait on itself for 3 s.
                svc.main.post { if (running) { svc.speech.speak("The phone audio stream stopped because of an error."); stop() } } } finally { closeMic() }
    }

    private fun closeMic() { wantMic(false) }

    /**
     * Acts only on a change; clearing the queue then keeps frames from an earlier mic period out
     * of the mix.
     */
    private fun wantMic(on: Boolean) {
        if (micWanted == on) return
        micWanted = on
        synchronized(micQueue) { micQueue.clear() }
        // Claim or release the microphone on the main thread; if it cannot be
        // claimed, the stream goes on without it.
        svc.main.post { svc.markOwnMicChange(); if (!svc.mic.setStreamUse(on && running)) micWanted = false }
    }

    /** Queues a copy of a microphone frame while the stream mixes in the mic;
     *  at most six frames are kept, the oldest are dropped. */
    fun micFrame(pcm: ShortArray, ch: Int) {
        if (!running || !micWanted) return
        // The copy keeps queued audio from changing if the caller reuses its array; beyond six
        // frames, the oldest are dropped.
        synchronized(micQueue) { micQueue.addLast(pcm.copyOf() to ch); while (micQueue.size > 6) micQueue.removeFirst() }
    }

    private fun loopInner(s: Session, rec: AudioRecord) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        // app holds 1920 interleaved stereo shorts; out holds the same 1920 samples as 3840
        // little-endian bytes.
        val app = ShortArray(FRAME * 2)
        val out = ByteArray(FRAME * 2 * 2)
        // Stream id for insertAudioBlock; it is bumped after a block that could not be inserted.
        var id = 1
        var quiet = 0; var alive = false; var heard = 0
        var tick = 0; var micMax = 0; var phoneMax = 0
        while (running) {
            var read = 0
            // Fills a whole frame; a read of zero or an error breaks out, and a short frame is
            // thrown away, followed by a 5 ms sleep and a fresh read from index 0.
            while (read < app.size && running) {
                val n = rec.read(app, read, app.size - read)
                if (n <= 0) break
                read += n
            }
            if (!running) break
            if (read < app.size) { Thread.sleep(5); continue }
            framesRead++
            // Warn once if no phone sound arrives in the first 8 seconds.
            var max = 0
            // Negating a Short yields an Int, so -(-32768) is 32768 and does not overflow.
            for (v in app) { val a = if (v < 0) -v else v.toInt(); if (a > max) max = a }
            if (max > phoneMax) phoneMax = max
            if (!alive) {
                // 400 frames × 20 ms = 8 s below a peak of 8; setting alive afterwards stops the
                // count, so the warning is given only once.
                if (max >= 8) { alive = true; quiet = 0 } else if (++quiet == 400) {
                    Log.w(TAG, "no phone sound for 8 s; ${checkText()}")
                    svc.main.post { svc.speech.speak("No phone sound is being streamed yet. Play something. If it stays silent, that app does not allow its sound to be recorded, for example Netflix.") }
                    alive = true // warn once
                }
            }
            // Microphone mixed in only when chosen, not paused and not in a call.
            val micNeeded = source == "internal_mic" && micOn && !micPaused && !svc.inCall
            wantMic(micNeeded)
            // At most one mic frame per phone frame; when the queue is empty, this frame goes out
            // without mic audio.
            val frame = if (micNeeded) synchronized(micQueue) { micQueue.removeFirstOrNull() } else null
            var mic: ShortArray? = null; var micCh = 1
            if (frame != null) { mic = frame.first; micCh = frame.second }
            if (mic != null) for (v in mic) { val a = if (v < 0) -v else v.toInt(); if (a > micMax) micMax = a }
            // About once a second: record the levels.
            if (++heard >= 50) { phonePeak = phoneMax * 100 / 32768; micPeak = micMax * 100 / 32768
                // Every fifth one-second interval, the levels and counters are logged.
                if (++tick % 5 == 0) Log.i(TAG, "phone level $phonePeak, mic level $micPeak, read $framesRead, sent $sentOk, failed $sentFail, silenced $silencedBySystem")
                phoneMax = 0; micMax = 0; heard = 0 }
            // Apply the app volume, mix in the microphone and clamp to 16 bits.
            val pct = appVolume
            for (i in 0 until FRAME) for (c in 0..1) {
                // A mono mic frame feeds sample i to both channels; a stereo frame supplies
                // channel c. This relies on the mic frame holding FRAME samples per channel.
                val m = mic?.let { it[i * micCh + (if (micCh == 2) c else 0)].toInt() } ?: 0
                // Example: a phone sample of 20000 at 30% gives 6000; adding a mic sample of 30000
                // makes 36000, which is clamped to 32767.
                var mixed = app[i * 2 + c].toInt() * pct / 100 + m
                mixed = if (mixed > Short.MAX_VALUE) Short.MAX_VALUE.toInt() else if (mixed < Short.MIN_VALUE) Short.MIN_VALUE.toInt() else mixed
                // Low byte first, then high byte: 16-bit little-endian PCM.
                out[(i * 2 + c) * 2] = (mixed and 0xFF).toByte(); out[(i * 2 + c) * 2 + 1] = ((mixed shr 8) and 0xFF).toByte()
            }
            val block = AudioBlock().apply {
                nStreamID = id; nSampleRate = RATE; nChannels = 2
                // out is reused for the next frame, so the block gets its own copy.
                lpRawAudio = out.copyOf(); nSamples = FRAME; uSampleIndex = 0
            }
            var tries = 0; var sent = false
            // Retries every 4 ms while the insert is refused, giving up after about 50 attempts
            // (roughly 200 ms).
            while (running && !s.tt.insertAudioBlock(block).also { sent = it } && tries++ < 50) Thread.sleep(4)
            if (!sent) { id++; sentFail++ } else sentOk++
        }
    }

    fun stop() {
        // Returns at once if nothing is running and no projection is left.
        if (!running && projection == null) return
        running = false
        // Order matters: running goes false first so the worker exits, and stopping the recorder
        // ends a blocking read; the recorder is released only after the join.
        recCallback?.let { cb -> try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) capture?.unregisterAudioRecordingCallback(cb) } catch (_: Exception) {} }
        recCallback = null
        try { capture?.stop() } catch (_: Exception) {}
        // Waits at most 3 s; if the worker is still alive it is logged, and teardown goes on
        // regardless.
        thread?.join(3000); if (thread?.isAlive == true) Log.w(TAG, "stream loop still running")
        thread = null
        capture?.release(); capture = null
        closeMic()
        // Computed before micOn is reset: transmission resumes only if the mic was on because the
        // user had been talking, not because of the mic source.
        val wasTalking = micOn && source != "internal_mic"; val s = session
        // An empty AudioBlock clears the residual buffer.
        if (s != null) try { s.tt.insertAudioBlock(AudioBlock()) } catch (_: Exception) {} // clear residual buffer
        releaseDisplay()
        projection?.stop(); projection = null
        session = null; micOn = false
        Log.i(TAG, "stream stopped")
        if (s != null) {
            s.applyStatus(); svc.event(s, "stream_stop", null, false)
            if (wasTalking) svc.setTx(s, true)
            svc.changed(s)
        }
        svc.updateForeground()
    }

    /**
     * The display is released before the reader whose surface it draws on is closed; the handler
     * thread is quit last.
     */
    private fun releaseDisplay() {
        try { display?.release() } catch (_: Exception) {}
        display = null
        try { reader?.close() } catch (_: Exception) {}
        reader = null
        displayThread?.quitSafely(); displayThread = null
    }

    /** Detaches the stream display's surface and closes its reader; the display
     *  and the projection stay. */
    private fun dropPicture() {
        // If detaching fails, the reader stays open, because the display may still be drawing into
        // its surface.
        try { display?.setSurface(null) } catch (e: Exception) { Log.w(TAG, "drop picture", e); return }
        try { reader?.close() } catch (_: Exception) {}
        reader = null
        Log.i(TAG, "stream display picture off")
    }

    /**
     * Compared by identity, so only the session being streamed stops the stream.
     */
    fun onSessionGone(s: Session) { if (session === s) stop() }

    fun onAudioInput(s: Session) {}
}
