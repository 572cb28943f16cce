/*
 * Captures 48 kHz 16-bit microphone audio on its own thread and hands it out 20 ms at a time to
 * TeamTalk sessions, the bridge and app audio. Callers add sessions to tx or vox, or set
 * streamUse, and each change goes through update. update opens the recording when something first
 * needs it and closes it when nothing does. open picks an input device and an audio source,
 * attaches platform effects and a denoiser, and starts loop. loopInner applies gain, measures
 * level, drives VOX and sends frames under the object's lock, while a device callback schedules a
 * delayed close and open whenever inputs come or go.
 */
package org.telnovio.teamtalkgo.tt

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import dk.bearware.AudioBlock
import org.telnovio.teamtalkgo.CrashReport
import org.telnovio.teamtalkgo.Legacy
import kotlin.math.log10
import kotlin.math.sqrt

class MicCapture(private val svc: TTService) {
    /**
     * Sessions that send every frame; changed under the object's lock and read by the capture
     * thread.
     */
    val tx = hashSetOf<Session>()
    /**
     * Sessions that send only while the mic level keeps VOX active.
     */
    val vox = hashSetOf<Session>()
    private val effects = ArrayList<AudioEffect>()
    private var rec: AudioRecord? = null
    @Volatile private var running = false
    private var thread: Thread? = null
    /** True while app audio wants the microphone frames. */
    @Volatile var streamUse = false
        private set
    /**
     * Returns what update returns: false only when the microphone had to be opened and could not
     * be.
     */
    fun setStreamUse(on: Boolean): Boolean { synchronized(this) { streamUse = on }; return update() }
    /**
     * Any Tx session, VOX session or app audio keeps the recording open; when all are gone, update
     * closes it.
     */
    val inUse: Boolean get() = tx.isNotEmpty() || vox.isNotEmpty() || streamUse

    companion object {
        /**
         * At this rate FRAME is 48000 * 20 / 1000 = 960 samples per channel, so a stereo frame
         * holds 1920 shorts.
         */
        const val RATE = 48000
        /** One 20 ms frame. */
        const val FRAME = RATE * 20 / 1000

        private val HEADSET_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE
        )
        /**
         * BLE headsets count as Bluetooth inputs only from API 31, where that device type exists.
         */
        private val BT_TYPES =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET)
            else setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)

        /**
         * Maps a stored mic preference value to its label; any unknown value reads as Automatic.
         */
        fun choiceName(v: String): String = when (v) {
            "bluetooth" -> "Bluetooth headset microphone"
            "headset" -> "Headset or earphone microphone"
            "builtin" -> "Phone microphone"
            else -> "Automatic"
        }

        fun inputs(ctx: Context): List<AudioDeviceInfo> =
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .getDevices(AudioManager.GET_DEVICES_INPUTS).toList()

        fun hasHeadsetMic(ctx: Context): Boolean = inputs(ctx).any { it.type in HEADSET_TYPES }

        fun hasBluetoothMic(ctx: Context): Boolean = inputs(ctx).any { it.type in BT_TYPES }

        /**
         * Returns the first input matching the choice, or null when none is attached or the choice
         * is none of the three listed values, such as auto.
         */
        fun deviceFor(ctx: Context, choice: String): AudioDeviceInfo? {
            val devices = inputs(ctx)
            return when (choice) {
                "bluetooth" -> devices.firstOrNull { it.type in BT_TYPES }
                "headset" -> devices.firstOrNull { it.type in HEADSET_TYPES }
                "builtin" -> {
                    // Prefer a built-in mic that reports stereo, then one that reports no channel counts.
                    val builtin = devices.filter { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                    builtin.firstOrNull { 2 in it.channelCounts }
                        ?: builtin.firstOrNull { it.channelCounts.isEmpty() }
                        ?: builtin.firstOrNull()
                }
                else -> null
            }
        }
    }

    /**
     * Returns false after clearing every user when no source opens. On success it sets rec,
     * channels, usingName, effects and denoiser, and starts the capture thread. It is reached from
     * update only while nothing is running, and from safeReopen right after close.
     */
    private fun open(): Boolean {
        val chosen = svc.prefs.micDevice
        // "auto" follows the headset, then the Bluetooth mic if that is allowed.
        var device: AudioDeviceInfo? = if (chosen == "auto")
            deviceFor(svc, "headset") ?: if (svc.prefs.bluetoothMic) deviceFor(svc, "bluetooth") else null
        else deviceFor(svc, chosen)
        // Any choice that finds nothing, including auto with no headset, ends on the phone mic;
        // device stays null only when no built-in mic is listed either.
        if (device == null) device = deviceFor(svc, "builtin")
        val onPhoneMic = device != null && device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        // Pin the phone mic only when a headset or Bluetooth input is present.
        val external = inputs(svc).any { it.type in HEADSET_TYPES || it.type in BT_TYPES }
        // With only the phone mic attached, no preferred device is set and the platform routes the
        // line itself.
        val canPrefer = !onPhoneMic || external
        var btSco = device != null && device.type in BT_TYPES
        // The Bluetooth mic needs the Bluetooth line up first; else fall back to the phone mic.
        if (btSco && !Legacy.btOn(audio)) { device = deviceFor(svc, "builtin"); btSco = false }
        // Not on Bluetooth: take down any earlier Bluetooth line and leave communication mode.
        if (!btSco && !svc.prefs.useEarpiece && audio.mode == AudioManager.MODE_IN_COMMUNICATION) {
            Legacy.btOff(audio); audio.mode = AudioManager.MODE_NORMAL
        }
        // Bluetooth input is always captured in mono, whatever the stereo preference.
        val micStereo = svc.prefs.micStereo && !btSco
        // Sources to try in order, each with the channel count it must deliver; for stereo on the
        // phone mic the plan is CAMCORDER stereo, MIC stereo, then MIC mono.
        val sourcePlan = ArrayList<Pair<Int, Int>>()
        if (btSco) sourcePlan.add(Pair(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 1))
        else {
            if (micStereo) {
                if (device == null || device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) sourcePlan.add(Pair(MediaRecorder.AudioSource.CAMCORDER, 2))
                sourcePlan.add(Pair(MediaRecorder.AudioSource.MIC, 2))
            }
            sourcePlan.add(Pair(MediaRecorder.AudioSource.MIC, 1))
        }
        var opened: AudioRecord? = null
        // Try each source in turn; take the first that opens with the wanted channel count.
        for ((src, want) in sourcePlan) {
            val cmask = if (want == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
            val min = AudioRecord.getMinBufferSize(RATE, cmask, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) continue
            // At least eight frames of 16-bit audio: for stereo 2 * 960 * 2 * 8 = 30720 bytes,
            // unless the platform minimum is larger.
            val buf = maxOf(min, want * FRAME * 2 * 8)
            val r = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    AudioRecord.Builder().setAudioSource(src)
                        .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                            .setChannelMask(cmask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(buf).setPrivacySensitive(false).build()
                else @Suppress("DEPRECATION")
                    AudioRecord(src, RATE, cmask, AudioFormat.ENCODING_PCM_16BIT, buf)
            } catch (_: Exception) { null }
            // A line that opens but reports a different channel count is released and the next
            // entry is tried, so channels matches the real recording.
            if (r?.state == AudioRecord.STATE_INITIALIZED && r.channelCount == want) {
                opened = r; channels = want; break
            }
            r?.release()
        }
        // On total failure every user is dropped, so the mic is tried again only when someone asks
        // anew.
        val record = opened ?: run {
            svc.error("Could not open the microphone."); synchronized(this) { tx.clear(); vox.clear(); streamUse = false }; return false }
        // Aim the line at the chosen mic.
        if (device != null && canPrefer) record.setPreferredDevice(device)
        usingName = when {
            device == null -> "the default microphone"
            device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC -> "the phone microphone"
            btSco -> "the Bluetooth headset microphone"
            else -> "the headset microphone"
        }
        // Platform effects are attached only to mono lines, so stereo capture runs without echo
        // cancelling, noise suppression or gain control.
        if (channels == 1) {
            val id = record.audioSessionId
            // Turn on the platform effects the user picked for this line.
            fun <T : AudioEffect> add(create: () -> T?) {
                // Effects that fail to create or enable are skipped; those that work are kept in
                // effects for close to release.
                try { create()?.let { it.setEnabled(true); effects.add(it) } } catch (_: Exception) {}
            }
            val p = svc.prefs
            if (p.echoCancel && AcousticEchoCanceler.isAvailable()) add { AcousticEchoCanceler.create(id) }
            if (p.noiseSuppression && NoiseSuppressor.isAvailable()) add { NoiseSuppressor.create(id) }
            if (p.agc && AutomaticGainControl.isAvailable()) add { AutomaticGainControl.create(id) }
        }
        denoiser?.release()
        // A fresh denoiser sized to the current channel count replaces any earlier one.
        denoiser = if (svc.prefs.voiceIsolation && Denoiser.available) Denoiser(channels) else null
        rec = record
        // running must be true before the thread starts, since loopInner exits as soon as it reads
        // false.
        running = true
        record.startRecording()
        // The device callback is registered once and survives reopens; close drops it only when
        // nothing uses the mic.
        if (!watching) { firstReport = true; audio.registerAudioDeviceCallback(deviceWatch, svc.main); watching = true }
        val t = Thread({ loop(record) }, "Microphone")
        t.priority = Thread.MAX_PRIORITY
        t.start()
        thread = t
        return true
    }

    /**
     * Read by the capture thread each frame; replaced by open and cleared by close.
     */
    @Volatile private var denoiser: Denoiser? = null
    private var watching = false
    private var firstReport = false
    /** Name of the mic in use, for the UI. */
    var usingName = ""
        private set
    /** Channels now being captured. */
    var channels = 1
        private set

    /** Reopens the microphone once the device list has settled. */
    private val reopenLater = Runnable { if (running) safeReopen() }
    /**
     * Any exception while reopening drops every user, closes what is left and asks the service to
     * refresh, so Talk does not stay shown as active; so does a reopen that finds no source.
     */
    private fun safeReopen() {
        try { close(); if (!open()) svc.changed(null) } catch (e: Exception) {
            CrashReport.nonFatal("microphone reopen", e)
            synchronized(this) { tx.clear(); vox.clear(); streamUse = false }
            try { close() } catch (_: Exception) {}
            svc.error("The microphone stopped. Press Talk again.")
            svc.changed(null)
        }
    }
    private val audio get() = svc.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val deviceWatch = object : AudioDeviceCallback() {
        // The first report after registering lists the devices already present, so it is no change.
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) { if (firstReport) firstReport = false else devicesChanged() }
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = devicesChanged()
    }
    /**
     * Ignored when capture is not running, so device changes never open the mic on their own.
     */
    private fun devicesChanged() {
        if (!running) return
        // Changes can come in quick succession; drop any pending reopen so only the last change
        // reopens the microphone.
        svc.main.removeCallbacks(reopenLater)
        svc.main.postDelayed(reopenLater, 700)
    }

    /** Audio session of the open recording, if any. */
    fun audioSessionId(): Int? = rec?.audioSessionId
    /**
     * Stereo is reported only while capture runs, because channels keeps its last value after
     * close.
     */
    val stereoNow: Boolean get() = running && channels == 2

    /**
     * Stream ID now used by each sending session; a session leaves this map once its stream has
     * been ended.
     */
    private val sending = HashMap<Session, Int>()
    /**
     * Stream IDs are never reused: each new or restarted stream takes the next number.
     */
    private var nextStream = 1

    /** Add or remove a session that shares the mic; true when it worked. */
    fun setTx(s: Session, on: Boolean): Boolean { synchronized(this) { if (on) tx.add(s) else tx.remove(s) }; return update() }
    fun setVox(s: Session, on: Boolean): Boolean { synchronized(this) { if (on) vox.add(s) else vox.remove(s) }; return update() }
    /** Drops a session from the microphone and ends its stream. */
    fun remove(s: Session) { synchronized(this) { tx.remove(s); vox.remove(s)
        // An empty AudioBlock marks the end of a session's stream, here as in close and loopInner.
        if (sending.remove(s) != null) try { s.tt.insertAudioBlock(AudioBlock()) } catch (_: Exception) {} }; update() }

    /** Stop sending for every session, then let the capture wind down. */
    fun stopAll() { synchronized(this) { tx.clear(); vox.clear(); streamUse = false }; update() }

    /**
     * Opens when something needs the mic and it is closed, and closes when nothing does; every
     * other case returns true without action.
     */
    private fun update(): Boolean { if (inUse && !running) return open(); if (!inUse && running) close(); return true }

    @Volatile var level = 0 // 0..100
        private set
    val voxActive: Boolean get() = voxFromMic
    /**
     * Written only by the capture thread; voxUntil is its deadline.
     */
    @Volatile private var voxFromMic = false
    private var voxUntil = 0L

    /** Reopens the microphone if it is running. */
    fun reopen() { if (running) safeReopen() }

    /**
     * Order matters: running goes false, stop ends a pending read, and the thread is joined for up
     * to three seconds before its recording is released.
     */
    private fun close() {
        running = false
        try { rec?.stop() } catch (_: Exception) {}
        thread?.join(3000); thread = null
        rec?.release(); rec = null
        effects.forEach { try { it.release() } catch (_: Exception) {} }; effects.clear()
        denoiser?.release(); denoiser = null
        synchronized(this) {
            // Every open stream is ended with an empty block so peers do not wait on a stream that
            // will send no more.
            sending.keys.toList().forEach { s -> try { s.tt.insertAudioBlock(AudioBlock()) } catch (_: Exception) {} }
            sending.clear()
        }
        voxFromMic = false
        level = 0
        // During a reopen the users are still present, so the callback stays registered.
        if (watching && !inUse) { audio.unregisterAudioDeviceCallback(deviceWatch); watching = false }
    }

    private fun loop(r: AudioRecord) {
     try {
        loopInner(r)
     } catch (t: Throwable) {
        // Report it and take everyone out of transmit so a dead microphone does not go unnoticed.
        CrashReport.nonFatal("microphone loop", t)
        // Cleanup is posted to the main handler, and skipped when running is already false, as
        // after close.
        if (running) svc.main.post {
            synchronized(this) { tx.clear(); vox.clear(); streamUse = false }
            try { close() } catch (_: Exception) {}
            svc.error("The microphone stopped. Press Talk again.")
            svc.changed(null)
        }
     }
    }

    private fun loopInner(r: AudioRecord) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        // Channel count is copied once; a reopen starts a new thread with its own copy.
        val channels = this.channels
        val samples = FRAME * channels
        val pcm = ShortArray(samples)
        val block = ByteArray(samples * 2)
        // The frame after gain, for the bridge and app audio; the raw frame stays in pcm.
        val pcmEffects = ShortArray(samples)
        while (running) {
            // A read can return short: gather until the whole frame is in hand.
            var got = 0
            while (got < samples && running) {
                val rd = r.read(pcm, got, samples - got)
                if (rd > 0) got += rd else if (rd < 0 && running) throw IllegalStateException("microphone read error $rd") else break
            }
            if (!running) break
            // A read that returns zero leaves a partial frame, which is discarded; after a 5 ms
            // pause a full frame is read from the start. An error code ends the loop through loop's
            // catch.
            if (got < samples) { Thread.sleep(5); continue }
            val filt = denoiser
            // The denoiser works in place on the frame before gain; while it reports tooSlow,
            // frames pass unfiltered.
            if (filt != null && !filt.tooSlow) filt.process(pcm, FRAME)
            // Apply the microphone gain, clipped to 16 bits, and build the little-endian block.
            val gpct = svc.prefs.micGain
            var sumSquares = 0.0
            for (i in 0 until samples) {
                // Gain is a percentage: a sample of 20000 at gain 200 becomes 40000 and clips to
                // 32767; sumSquares sums the squares for the RMS.
                val v = (pcm[i] * gpct / 100).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()); sumSquares += v * v
                pcmEffects[i] = v.toShort(); val j = i * 2
                block[j] = (v and 0xff).toByte(); block[j + 1] = (v shr 8 and 0xff).toByte()
            }
            val rms = sqrt(sumSquares / samples)
            val db = if (rms < 1) -96.0 else 20 * log10(rms / 32768.0)
            // Maps -60..0 dBFS onto 0..100. An RMS of 3277 is about -20 dB, giving (40 / 60) * 100
            // = 66; an RMS below 1 counts as -96 dB and gives 0.
            level = (((db + 60) / 60) * 100).toInt().coerceIn(0, 100)
            val now = System.currentTimeMillis()
            // Each frame at or above the VOX threshold extends VOX by 1.5 seconds, so short pauses
            // do not cut speech.
            if (level >= svc.prefs.voxLevel) voxUntil = now + 1500
            val was = voxFromMic
            voxFromMic = now < voxUntil
            // Only transitions are posted, and only the first VOX session is passed to the
            // service.
            if (was != voxFromMic) svc.main.post {
                vox.firstOrNull()?.let { voxSession -> svc.changed(voxSession) }
            }
            if (svc.bridge.running) svc.bridge.micFrame(pcmEffects, channels)
            if (streamUse) svc.appAudio.micFrame(pcmEffects, channels)
            synchronized(this) {
                // Send to every Tx session, plus the VOX sessions while VOX is active.
                val targets = tx + (if (voxFromMic) vox else emptySet())
                // Skip sessions that are silenced for the microphone.
                val live = targets.filter { !svc.isSilencedForMic(it) }
                // Shut streams for sessions that stopped talking.
                sending.keys.filter { it !in live }.forEach { s ->
                    s.tt.insertAudioBlock(AudioBlock()); sending.remove(s) }
                for (s in live) {
                    var stream = sending[s]
                    if (stream == null) { stream = nextStream++; sending[s] = stream }
                    val ab = AudioBlock()
                    ab.nStreamID = stream; ab.nSampleRate = RATE; ab.nChannels = channels
                    // Each session gets its own copy of the bytes, since block is rewritten on the
                    // next frame.
                    ab.lpRawAudio = block.copyOf(); ab.nSamples = FRAME; ab.uSampleIndex = 0
                    // Retry only briefly; then give that session a new stream.
                    var tries = 0
                    // Waits 3 ms between attempts for up to about 30 ms while holding the lock; if
                    // every attempt fails, the frame is dropped.
                    while (running && !s.tt.insertAudioBlock(ab) && tries < 10) { Thread.sleep(3); tries++ }
                    // After a failed frame the session moves to a new stream ID on the next frame,
                    // with no end block for the old one.
                    if (tries >= 10) sending[s] = nextStream++
                }
            }
        }
    }

}
