/*
 * Plays short event sounds through a SoundPool, using a file from the user's chosen theme folder
 * when one exists and the bundled raw resource otherwise. idFor loads each event's sample on first
 * use and caches its id, and it rebuilds the pool whenever the theme in prefs differs from the one
 * the cache was built for. play reads prefs for the per-event switch and the volume. reload is the
 * way to pick up a changed accessibility-volume preference, because makePool reads that setting
 * only when it builds a pool.
 */
package org.telnovio.teamtalkgo.tt

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import java.io.File
import org.telnovio.teamtalkgo.Prefs
import org.telnovio.teamtalkgo.R

class Sounds(private val ctx: Context, private val prefs: Prefs) {

    /**
     * key is both the prefs sound key and the theme file name stem; builtIn is the raw resource
     * played when the theme has no file for that key.
     */
    data class Ev(val key: String, val title: String, val builtIn: Int)

    /**
     * Sample ids in loaded are valid only for the pool that issued them, so every place that
     * replaces pool also clears loaded and previewId.
     */
    private var pool = makePool()
    /**
     * Keys that resolve to id 0 (unknown and unthemed) are never stored, so they are looked up
     * again on each call.
     */
    private val loaded = HashMap<String, Int>()
    // The theme the loaded pool (and its cache) belongs to.
    private var loadedTheme: String? = null
    // The sample of the last preview, unloaded by the next one.
    private var previewId = 0

    private fun makePool(): SoundPool {
        // The usage is fixed when the pool is built, so a changed preference has no effect until
        // the pool is rebuilt.
        val usage = if (prefs.useA11yVolume) AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
                    else AudioAttributes.USAGE_MEDIA
        val attrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most six sounds play at once, and further plays compete for those six streams.
        return SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attrs).build()
    }

    /** Rebuild the pool and drop every cached sound. */
    fun reload() {
        // The old pool is released first, so its native samples are freed and all of its ids
        // become invalid.
        pool.release()
        pool = makePool()
        loaded.clear(); previewId = 0
        loadedTheme = null
    }

    /**
     * A custom sound file for [key] inside the active [theme], or null to
     * use the built-in default. Files live at themes/&lt;theme&gt;/&lt;key&gt;.&lt;ext&gt;.
     */
    fun themeFile(theme: String, key: String): File? {
        if (theme.isBlank()) return null
        val base = File(themesDir(ctx), theme)
        // The first extension in EXTS order wins: if both user_join.ogg and user_join.wav exist,
        // the ogg is used.
        return EXTS.map { File(base, "$key.$it") }.firstOrNull { it.isFile }
    }

    private fun idFor(key: String): Int {
        val theme = prefs.soundTheme
        // Because the theme is checked on every lookup, a theme change in prefs takes effect on
        // the next sound without calling reload. loadedTheme starts as null, so the first lookup
        // always builds a fresh pool.
        if (theme != loadedTheme) {
            // Theme changed since this pool was built — drop every cached
            // loadId so the next load() resolves against the new theme.
            loaded.clear(); previewId = 0
            pool.release()
            pool = makePool()
            loadedTheme = theme
        }
        loaded[key]?.let { return it }
        val file = themeFile(theme, key)
        val id = if (file != null) {
            pool.load(file.absolutePath, 1)         // custom themed sound
        } else {
            // Fall back to the built-in default for this event.
            val event = EVENTS.firstOrNull { it.key == key } ?: return 0
            pool.load(ctx, event.builtIn, 1)
        }
        loaded[key] = id
        return id
    }

    /** Pre-load the sound of every event. */
    fun preload() { for (e in EVENTS) idFor(e.key) }

    fun play(key: String, force: Boolean = false) {
        // force plays the sound even when this event is switched off in prefs.
        if (!force && !prefs.soundOn(key)) return
        val id = idFor(key)
        if (id == 0) return
        // The volume is scaled to the 0..1 range SoundPool expects, for both channels; for
        // example, 75 gives 0.75.
        val vol = prefs.soundVolume / 100f
        // A sound can still be loading, which makes play() return 0.
        // Retry once shortly after instead of losing the sound.
        if (pool.play(id, vol, vol, 1, 0, 1f) == 0)
            // The retry runs once, 150 ms later, on the main looper. If the sample is still not
            // ready then, the second play also fails and the sound is lost.
            Handler(Looper.getMainLooper()).postDelayed({ pool.play(id, vol, vol, 1, 0, 1f) }, 150)
    }

    /**
     * Preview any local sound file, playing it as soon as the pool reports
     * that this file has finished loading.
     */
    fun previewFile(f: File) {
        val vol = prefs.soundVolume / 100f
        // This sample goes into the shared pool but is not cached in loaded; the previous
        // preview's sample is unloaded first.
        if (previewId != 0) pool.unload(previewId)
        val id = pool.load(f.absolutePath, 1)
        previewId = id
        // The listener replaces any previous one on the pool. Matching on id means other samples
        // that finish loading do not trigger playback.
        pool.setOnLoadCompleteListener { sp, sampleId, status ->
            if (sampleId == id) sp.play(sampleId, vol, vol, 1, 0, 1f)
        }
    }

    companion object {
        /**
         * Several events share one resource (tx_on, unmute_all and stream_start all use R.raw.on).
         * Each is still loaded and cached under its own key.
         */
        val EVENTS = listOf(
            Ev("user_join", "User joined the channel", R.raw.user_join),
            Ev("user_left", "User left the channel", R.raw.user_left),
            Ev("logged_on", "User logged in", R.raw.logged_on),
            Ev("logged_off", "User logged out", R.raw.logged_off),
            Ev("chanmsg", "Channel message received", R.raw.channel_message),
            Ev("chanmsg_sent", "Channel message sent", R.raw.channel_message_sent),
            Ev("pm", "Private message received", R.raw.user_message),
            Ev("pm_sent", "Private message sent", R.raw.channel_message_sent),
            Ev("bcast", "Broadcast message", R.raw.broadcast_message),
            Ev("typing", "User typing", R.raw.typing),
            Ev("serverlost", "Connection lost", R.raw.serverlost),
            Ev("connected", "Connected to server", R.raw.logged_on),
            Ev("files", "Files added or removed", R.raw.fileupdate),
            Ev("filetx_done", "File transfer completed", R.raw.fileupdate),
            Ev("tx_on", "Transmit on", R.raw.on),
            Ev("tx_off", "Transmit off", R.raw.off),
            Ev("vox_on", "Voice activation on", R.raw.voiceact_enable),
            Ev("vox_off", "Voice activation off", R.raw.voiceact_disable),
            Ev("voxact_on", "Voice activation triggered", R.raw.voiceact_on),
            Ev("voxact_off", "Voice activation stopped", R.raw.voiceact_off),
            Ev("question", "Question mode", R.raw.broadcast_message),
            Ev("intercept", "Intercept started", R.raw.intercept),
            Ev("intercept_end", "Intercept stopped", R.raw.interceptend),
            Ev("txqueue_start", "Your turn to talk (no interruptions channel)", R.raw.txqueue_start),
            Ev("txqueue_stop", "Transmit queue stopped", R.raw.txqueue_stop),
            Ev("mute_all", "Speakers muted", R.raw.off),
            Ev("unmute_all", "Speakers unmuted", R.raw.on),
            Ev("stream_start", "Streaming started", R.raw.on),
            Ev("stream_stop", "Streaming stopped", R.raw.off)
        )

        /** Audio extensions accepted for theme sounds, in preference order. */
        val EXTS = listOf("ogg", "wav", "mp3", "m4a", "opus", "flac")

        /**
         * Creates the themes directory under filesDir on every call if it is absent.
         */
        fun themesDir(ctx: Context) = File(ctx.filesDir, "themes").apply { mkdirs() }
    }
}
