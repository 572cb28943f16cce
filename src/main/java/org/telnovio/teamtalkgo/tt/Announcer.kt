/*
 * Speaks text either through Legacy.announce or through a TextToSpeech instance that is built
 * lazily, with the route chosen from prefs.ttsMode on every call. The instance is rebuilt whenever
 * the preferred engine changes. Its start-up is asynchronous, so the text that caused the build is
 * spoken from the init callback. Before each utterance, the rate and audio usage are re-read from
 * prefs. shutdown drops the instance, and the next speak then builds a fresh one.
 */
package org.telnovio.teamtalkgo.tt

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.telnovio.teamtalkgo.Legacy
import org.telnovio.teamtalkgo.Prefs

/**
 * Speaks status lines, commands and messages aloud.
 *
 * Route it where it should go:
 *  * "off"        nothing is spoken.
 *  * "tts"        speak with the text-to-speech voice.
 *  * any other    the line goes to Legacy.announce; if that does not take it,
 *                 the text-to-speech voice speaks it instead.
 */
class Announcer(private val ctx: Context, private val prefs: Prefs) {

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsEngine: String? = null
    private var counter = 0

    fun speak(text: String) {
        if (text.isBlank()) return
        when (prefs.ttsMode) {
            "off" -> return
            "tts" -> speakTts(text)
            else -> if (!Legacy.announce(ctx, text)) speakTts(text)
        }
    }

    private fun speakTts(text: String) {
        // A blank preference becomes null, which makes TextToSpeech use the system default engine.
        val engine = prefs.ttsEngine.ifBlank { null }
        if (tts != null && engine == ttsEngine) {
            if (ttsReady) { configure(); say(text) }
            // Text that arrives while the same engine is still initialising is dropped, not
            // queued.
            return
        }
        tts?.shutdown()
        ttsReady = false
        ttsEngine = engine
        tts = TextToSpeech(ctx.applicationContext, { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) { configure(); say(text) }
        }, engine)
    }

    private fun configure() {
        tts?.apply {
            // The rate is kept in percent, so 100 gives normal speed and 150 gives 1.5.
            setSpeechRate(prefs.ttsRate / 100f)
            val usage = if (prefs.useA11yVolume) AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
                        else AudioAttributes.USAGE_MEDIA
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            // The default locale is applied only when no voice has been chosen.
            if (voice == null) language = Locale.getDefault()
        }
    }

    private fun say(text: String) {
        // QUEUE_ADD plays lines in order without cutting one off, and ids run tt0, tt1 and so on.
        tts?.speak(text, TextToSpeech.QUEUE_ADD, Bundle(), "tt" + counter++)
    }

    fun stop() { tts?.stop() }

    fun shutdown() {
        tts?.shutdown()
        tts = null
    }
}
