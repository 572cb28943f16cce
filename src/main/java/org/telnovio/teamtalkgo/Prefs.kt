/*
 * Reads user settings from the default SharedPreferences through typed getters, each of which
 * re-reads its key on every access, so a change written elsewhere is seen at once. Three private
 * helpers fetch booleans, strings and ints with a default. Several getters then derive values from
 * others, such as the audio levels scaled from stored percentages and the mic processing flags
 * gated by the mic mode. Writes go through edit, which batches changes on one editor.
 */
package org.telnovio.teamtalkgo

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Thin, strongly-typed view over the app's shared-preference keys, so every
 * part of the app reads the user's choices the same way.
 */
class Prefs(ctx: Context) {
    /**
     * Public so other code can reach keys that have no typed getter; all getters below read
     * through this same instance.
     */
    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    private fun b(k: String, def: Boolean) = sp.getBoolean(k, def)
    /**
     * A null from getString is replaced by the default, so callers always get a non-null string.
     */
    private fun s(k: String, def: String) = sp.getString(k, def) ?: def
    // Number prefs may be stored as strings. Read as an int first, and if the
    // pref holds a string instead, parse it, falling back to the default.
    private fun i(k: String, def: Int): Int = try {
        // getInt throws ClassCastException when the key holds a value of another type, and that is
        // what routes string-stored numbers to the fallback below.
        sp.getInt(k, def)
    } catch (e: ClassCastException) {
        // For example, a stored "45" parses to 45, while "abc" or an empty string yields def.
        s(k, def.toString()).toIntOrNull() ?: def
    }

    // Profile
    val nickname: String get() = s("nickname", "").ifBlank { "Guest" }
    val statusMsg: String get() = s("status_msg", "")
    val gender: String get() = s("gender", "neutral")
    /**
     * A blank stored value, not just a missing one, falls back to the default name.
     */
    val clientName: String get() = s("client_name", "TeamTalk Go").ifBlank { "TeamTalk Go" }
    val exposeAndroid: Boolean get() = b("expose_android", false)

    // Connections
    val autoJoinRoot: Boolean get() = b("auto_join_root", true)
    val joinLastChannel: Boolean get() = b("join_last_channel", true)
    val autoReconnect: Boolean get() = b("auto_reconnect", true)
    val confirmDisconnect: Boolean get() = b("confirm_disconnect", true)
    val showOfficial: Boolean get() = b("show_official", true)
    val showUnofficial: Boolean get() = b("show_unofficial", true)
    val keepScreenOn: Boolean get() = b("keep_screen_on", false)
    val autoAwaySec: Int get() = i("auto_away_sec", 0)
    val autoAwayMsg: String get() = s("auto_away_msg", "")
    val autoAwayNoVox: Boolean get() = b("auto_away_no_vox", false)

    // Channels & chat
    val theme: String get() = s("theme", "dark")
    /**
     * Stored as a string, so only the exact text "true" turns it on; any other string reads as
     * false.
     */
    val tabsOnTop: Boolean get() = s("tabs_on_top", "true") == "true"
    val shareSource: String get() = s("stream_source", "internal")
    val shareVolume: Int get() = i("stream_volume", 30)
    val lendMic: Boolean get() = b("lend_mic", true)
    val streamCheckSpoken: Boolean get() = b("stream_check_spoken", false)
    val shareWithReader: Boolean get() = b("share_with_reader", false)
    val showUsernames: Boolean get() = b("show_usernames", false)
    // On by default: talkers float to the top of the channel list.
    val talkingOnTop: Boolean get() = b("talking_on_top", true)
    val textSize: String get() = s("text_size", "normal")
    val dialogOnKick: Boolean get() = b("dialog_on_kick", true)
    val openChatOnPm: Boolean get() = b("open_chat_on_pm", false)

    // Audio levels: the stored percentages (0..100, 50 = middle) map onto
    // master volume and mic gain, where 100 = unity.
    val speakerPct: Int get() = i("speaker_pct", 50)
    val micPct: Int get() = i("mic_pct", 50)
    /**
     * Shifting left by one doubles the value: 50 gives 100 (unity), 100 gives 200 and 0 gives 0.
     */
    val masterVolume: Int get() = speakerPct shl 1
    // Below the middle the gain rises linearly up to unity; above it, it rises four times as fast.
    val micGain: Int get() = micPct.let { if (it <= 50) it shl 1 else ((it - 50) shl 2) + 100 }
    val voxLevel: Int get() = i("vox_level", 10)
    // Call volume 0..100 (100 = unchanged).
    val mediaVolume: Int get() = i("media_volume", 100)
    val muteOnTx: Boolean get() = b("mute_on_tx", false)
    val useEarpiece: Boolean get() = b("use_earpiece", false)
    val proximity: Boolean get() = b("proximity", false)
    val bluetoothMic: Boolean get() = b("bluetooth_mic", false)
    /**
     * Reads micDevice, declared below; a getter runs at access time, so declaration order doesn't
     * matter. An explicit "bluetooth" always wants it, "auto" defers to the bluetooth_mic switch,
     * and any other device never does.
     */
    val wantBtMic: Boolean get() = micDevice == "bluetooth" || (micDevice == "auto" && bluetoothMic)

    val micDevice: String get() = s("mic_device", "auto")
    val micStereo: Boolean get() = b("mic_stereo", true)
    // Only these three values are valid; anything else (including an unset
    // pref) is the standard path.
    val micMode: String get() = s("mic_mode", "standard").let {
        // Matching is case-sensitive, so a stored "Wide" with a capital letter is not in the set
        // and reads as standard.
        if (it in setOf("standard", "isolation", "wide")) it else "standard"
    }
    val voiceIsolation: Boolean get() = micMode == "isolation"
    /** Noise suppression only applies in Standard mode; AGC, echo cancel and
     *  clip protection apply in every mode but Wide. Where they apply they
     *  honour the user's switches. */
    val noiseSuppression: Boolean get() = micMode == "standard" && b("noise_suppression", true)
    val agc: Boolean get() = micMode != "wide" && b("agc", true)
    val echoCancel: Boolean get() = micMode != "wide" && b("echo_cancel", true)
    val clipProtection: Boolean get() = micMode != "wide" && b("clip_protection", true)
    // Play your own outgoing talk back to yourself to monitor your voice.
    val hearMyself: Boolean get() = b("hear_myself", false)
    // Local playback of your own media-file stream.
    val hearMyStream: Boolean get() = b("hear_my_stream", true)
    val pttMode: String get() = s("ptt_mode", "toggle")
    val volumeKeyPtt: Boolean get() = b("volume_key_ptt", false)
    val headsetPtt: Boolean get() = b("headset_ptt", true)
    val vibrateTx: Boolean get() = b("vibrate_tx", true)

    // Notifications: per-group text subscriptions.
    fun sub(k: String) = b("sub_" + k, k in setOf("txtmsg", "chanmsg", "bcastmsg", "voice", "mediafile", "custom"))

    // Sound events + TTS announcements.
    fun soundOn(event: String) = b("snd_" + event, true)
    /**
     * Sound keys default to on for every event. TTS keys default to on except for the four listed
     * events, which stay silent until the user turns them on.
     */
    fun ttsOn(event: String) = b("tts_" + event, event !in setOf("chanmsg_sent", "user_moved", "subscriptions", "transmit"))
    val soundTheme: String get() = s("sound_theme", "")
    val soundVolume: Int get() = i("sound_volume", 80)

    // Accessibility.
    val useA11yVolume: Boolean get() = b("a11y_volume", false)
    val ttsMode: String get() = s("tts_mode", "screenreader")
    val ttsEngine: String get() = s("tts_engine", "")
    val ttsRate: Int get() = i("tts_rate", 100)
    val vibratePm: Boolean get() = b("vibrate_pm", true)
    val backgroundSessionFeedback: Boolean get() = b("bg_session_feedback", true)

    // Phone integration / app behavior.
    val muteOnCall: Boolean get() = b("mute_on_call", true)
    /** Quiet hours. */
    val dndEnabled: Boolean get() = b("dnd_enabled", false)
    val dndFrom: String get() = s("dnd_from", "22:00")
    val dndTo: String get() = s("dnd_to", "07:00")
    val recordFormat: String get() = s("record_format", "mp3")
    val recordSeparate: Boolean get() = b("record_separate", false)
    val checkUpdates: Boolean get() = b("check_updates", true)

    /** Write several prefs in one go; changes are applied asynchronously. */
    fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // apply(block) runs the caller's edits on one editor. Editor.apply then updates memory at
        // once and writes to disk in the background, so all the changes land together.
        sp.edit().apply(block).apply()
    }
}
