/*
 * Builds the app's settings screens in code and pushes changes to a running service as they
 * happen. The activity hosts one Frag. Each Frag reads its page id from its arguments and fills an
 * empty PreferenceScreen with rows for that page. Picking a row on the root menu, or a row that
 * opens a subpage, pushes a new Frag onto the back stack. While the activity is resumed, every
 * preference write reaches onSharedPreferenceChanged. That method either recreates the activity or
 * forwards the change to each session and audio setting of TTService.instance. Subscription
 * toggles are batched through a delayed Runnable on the service's main handler.
 */
package org.telnovio.teamtalkgo.ui

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import org.telnovio.teamtalkgo.CrashReport
import org.telnovio.teamtalkgo.tt.MicCapture
import org.telnovio.teamtalkgo.tt.Sounds
import org.telnovio.teamtalkgo.tt.TTService

/**
 * Settings. The top level is a menu of pages; each page opens as its own
 * fragment on the back stack.
 *
 * Settings that bind on a live connection apply to it immediately from
 * onSharedPreferenceChanged.
 */
class SettingsActivity : BaseActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("Settings")
        // The container gets a generated id because the fragment transaction and Frag.open both
        // address it by id rather than by a layout resource.
        val content = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(content)
        applyInsets(content)
        // After a configuration change the fragment manager restores the Frag that already exists,
        // so adding another one here would stack a duplicate over it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(content.id, Frag()).commit()
        }
    }

    /**
     * The listener is registered only while the activity is in the foreground, so changes written
     * while it is paused never reach onSharedPreferenceChanged.
     */
    override fun onResume() { super.onResume(); prefs.sp.registerOnSharedPreferenceChangeListener(this) }
    override fun onPause() { super.onPause(); prefs.sp.unregisterOnSharedPreferenceChangeListener(this) }

    // Keys not listed here need no update on the live connection.
    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // Theme, text size and tab position are applied when the activity is created, so these
        // keys rebuild it and skip the service updates below.
        when (key) {
            "theme", "text_size", "tabs_on_top" -> { recreate(); return }
        }
        // With no running service there is nothing live to update, and the preference is simply
        // stored.
        val s = TTService.instance ?: return
        try {
            when (key) {
                "show_usernames" -> s.sessions.forEach { it.reapplyAllSubs() }
                "gender", "status_msg" -> s.sessions.forEach { it.applyStatus() }
                "mute_on_call" -> s.restartCallListening()
                // Audio processing and voice activation settings go straight
                // to the live audio.
                "echo_cancel", "vox_level", "noise_suppression",
                "agc", "clip_protection", "mic_pct" -> s.audioSettingChanged(key)
                "mic_device", "mic_stereo" -> s.microphoneChanged()
                "speaker_pct" -> s.setMasterVolume(prefs.masterVolume)
                "use_earpiece" -> s.applyAudioRoute()
                "sound_theme", "a11y_volume" -> s.sounds.reload()
            }
            // Subscription toggles are applied in one pass once editing stops.
            if (key?.startsWith("sub_") == true) subsLater(s)
        } catch (e: Exception) {
            // A failure applying one setting is reported and swallowed, so the stored value stays
            // and the notification below still runs.
            CrashReport.nonFatal("setting $key", e)
        }
        // This runs for every key that reaches this point, including keys with no case above and
        // keys whose update threw.
        s.changed(null)
    }

    // Coalesce the subscription toggles and reapply them once, 600 ms after
    // the last change.
    private val subsRun = Runnable {
        // The service is looked up again when the Runnable runs rather than captured, so if it
        // stopped during the 600 ms wait nothing happens.
        TTService.instance?.let { svc ->
            svc.sessions.forEach {
                // Each session is reapplied on its own, so one session that throws does not stop
                // the rest from getting the new subscriptions.
                try { it.reapplyAllSubs() } catch (e: Exception) {}
            }
        }
    }
    /**
     * Removing the pending Runnable before posting restarts the timer each time. For example,
     * toggles at 0, 200 and 400 ms produce a single reapply at 1000 ms.
     */
    private fun subsLater(s: TTService) { s.main.removeCallbacks(subsRun); s.main.postDelayed(subsRun, 600) }

    /**
     * Returns false to BaseActivity, so this screen works only with a service that something else
     * has already started.
     */
    override fun startsService(): Boolean = false

    /**
     * One settings page. Which page it shows is decided only by the PAGE argument, and pages are
     * built fresh each time the fragment creates its preferences.
     */
    class Frag : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // A fresh empty screen is created in code instead of being inflated from XML, and
            // build() then fills it.
            screen = preferenceManager.createPreferenceScreen(preferenceManager.context)
            // cat starts as the screen itself, so rows added before any category() call go
            // straight onto the page. The speech page's first list relies on this.
            cat = screen
            preferenceScreen = screen
            build()
        }

        /**
         * A fragment with no arguments, such as the one the activity creates, gets the empty id,
         * which build() treats as the root menu.
         */
        private fun page() = arguments?.getString(PAGE) ?: ""

        /**
         * Looks in the root list first, then in SUBPAGES, then falls back. For example,
         * "sound_events" misses PAGES and gives "Which sounds play", while "" misses both and
         * gives "Settings".
         */
        private fun pageTitle(): String =
            PAGES.firstOrNull { it.first == page() }?.second ?: SUBPAGES[page()] ?: "Settings"

        override fun onResume() {
            super.onResume()
            // The window title tracks the page.
            activity?.setTitle(pageTitle())
        }

        /**
         * The new page replaces this fragment in its own container id. The back stack entry lets
         * Back return to the page that opened it.
         */
        private fun open(p: String) = parentFragmentManager.beginTransaction()
            .replace(id, of(p)).addToBackStack(p).commit()

        private lateinit var screen: PreferenceScreen
        private var cat: PreferenceGroup? = null

        /**
         * Every row added after this call goes under this category until the next call, so the
         * order of calls in build() decides where each row ends up.
         */
        private fun category(title: String) {
            cat = PreferenceCategory(requireContext()).apply {
                this.title = title
                isIconSpaceReserved = false
            }
            screen.addPreference(cat!!)
        }

        /**
         * Shared tail of all row builders. It adds to whichever group category() set last and
         * returns the row typed, so callers can chain listeners on it, as the calls page does.
         */
        private fun <T : Preference> add(p: T): T {
            p.isIconSpaceReserved = false
            // Let long titles wrap.
            p.isSingleLineTitle = false
            cat!!.addPreference(p)
            return p
        }

        private fun sw(key: String, title: String, def: Boolean, summary: String? = null) =
            add(SwitchPreferenceCompat(requireContext()).also {
                it.key = key; it.title = title; it.setDefaultValue(def)
                if (summary != null) it.summary = summary
            })

        // Text entries; the summary shows the current value.
        private fun text(key: String, title: String, def: String, type: Int = InputType.TYPE_CLASS_TEXT) =
            add(EditTextPreference(requireContext()).also {
                // The default is written only when the key has no stored value yet, and an
                // EditTextPreference always stores a string, even with a number input type.
                it.key = key; it.title = title; it.setDefaultValue(def); it.dialogTitle = title
                // Show the typed value, or "Not set" when blank.
                it.summaryProvider = Preference.SummaryProvider<EditTextPreference> {
                    it.text?.takeIf { t -> t.isNotBlank() } ?: "Not set"
                }
                it.setOnBindEditTextListener { e ->
                    e.inputType = type
                    // Puts the cursor after the existing text when the dialog opens, so typing
                    // appends instead of inserting at the start.
                    e.setSelection(e.text.length)
                }
            })

        private fun list(key: String, title: String, def: String,
                         labels: List<String>, values: List<String>) =
            add(ListPreference(requireContext()).also {
                it.key = key; it.title = title; it.setDefaultValue(def); it.dialogTitle = title
                // Labels and values pair up by index, so both lists must have the same length and
                // order. The summary then shows the label of the stored value.
                it.entries = labels.toTypedArray(); it.entryValues = values.toTypedArray()
                it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            })

        private fun seek(key: String, title: String, def: Int, max: Int, min: Int = 0) =
            add(SeekBarPreference(requireContext()).also {
                it.key = key; it.title = title; it.setDefaultValue(def)
                // The slider stores an int between min and max. updatesContinuously saves while
                // dragging, so a listener such as speaker_pct fires on every step rather than only
                // on release.
                it.max = max; it.min = min; it.showSeekBarValue = true; it.updatesContinuously = true
            })

        // A row that opens something rather than holding a value (a subpage, or
        // an action like requesting battery exemption).
        private fun action(title: String, summary: String? = null, onClick: () -> Unit) =
            add(Preference(requireContext()).also {
                it.title = title
                if (summary != null) it.summary = summary
                // Returning true marks the click as handled, so these rows never store a value.
                it.setOnPreferenceClickListener { _ -> onClick(); true }
            })

        /**
         * The page id picks which rows to build. Unknown ids give an empty page titled "Settings".
         */
        private fun build() = when (page()) {
            "" -> PAGES.forEach { (p, t, summary) -> action(t, summary) { open(p) } }
            "profile" -> {
                text("nickname", "Nickname", "")
                text("status_msg", "Status message", "")
                list("gender", "Gender", "neutral",
                    listOf("Neutral", "Male", "Female"), listOf("neutral", "male", "female"))
                category("What others see")
                text("client_name", "Client name others see", "TeamTalk Go")
                sw("expose_android", "Add the Android version to the client name", false)
            }
            "connection" -> {
                category("When connecting")
                sw("auto_join_root", "Join the root channel after connecting", true)
                sw("join_last_channel", "Join the last channel I was in", true)
                sw("auto_reconnect", "Reconnect automatically when the connection drops", true)
                sw("confirm_disconnect", "Ask before disconnecting", true)
                category("Server list")
                sw("show_official", "Show official servers", true)
                sw("show_unofficial", "Show unofficial servers", true)
                category("Staying connected")
                sw("keep_screen_on", "Keep the screen on while the app is open", false)
                action("Battery: let TeamTalk Go run in the background",
                    "Stops Android from cutting the connection when the screen is off.") {
                    // If the app is already exempt, the user is only told so. Otherwise the system
                    // dialog for this package is requested.
                    val pm = requireContext().getSystemService(PowerManager::class.java)
                    if (pm?.isIgnoringBatteryOptimizations(requireContext().packageName) == true) {
                        (activity as? BaseActivity)?.say("Already allowed.")
                    } else {
                        try {
                            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + requireContext().packageName)))
                        } catch (e: Exception) {
                            // If the per-app request cannot be started, this opens the general
                            // battery optimisation list instead, where the user picks the app by
                            // hand.
                            startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        }
                    }
                }
            }
            "away" -> {
                // The number keyboard limits input, but the value is still saved as a string, with
                // "0" as the default.
                text("auto_away_sec", "Set away after this many seconds without use (0 = off)", "0",
                    InputType.TYPE_CLASS_NUMBER)
                text("auto_away_msg", "Status message while away", "")
                sw("auto_away_no_vox", "Turn off voice activation while away", false)
            }
            "display" -> {
                category("Look")
                list("theme", "Theme", "dark",
                    listOf("Dark", "Light", "High contrast"), listOf("dark", "light", "contrast"))
                list("text_size", "Text size", "normal",
                    listOf("Normal", "Large", "Extra large"), listOf("normal", "large", "huge"))
                // The values are the strings "false" and "true" rather than a boolean, because a
                // ListPreference stores strings.
                list("tabs_on_top", "Tab bar position", "true",
                    listOf("Bottom", "Top"), listOf("false", "true"))
                category("User list")
                sw("show_usernames", "Show usernames instead of nicknames", false)
                sw("talking_on_top", "Move talking users to the top", true)
                category("Pop-ups")
                sw("dialog_on_kick", "Show a message when I am kicked", true)
                sw("open_chat_on_pm", "Open the chat when a private message arrives", false)
            }
            "talking" -> {
                list("ptt_mode", "Talk button", "toggle",
                    listOf("Press once to start, again to stop", "Hold to talk"),
                    listOf("toggle", "hold"))
                sw("volume_key_ptt", "Volume down key is the Talk button (while the app is open)", false)
                sw("headset_ptt", "Headset button is the Talk button", true)
                sw("vibrate_tx", "Vibrate when I start talking", true)
            }
            "mic" -> {
                sw("bluetooth_mic",
                    "Use a Bluetooth headset microphone when connected (sounds like a phone call)", false)
                sw("mic_stereo", "Stereo microphone (when the microphone can)", true)
                list("mic_mode", "Microphone mode", "standard",
                    listOf("Standard", "Voice isolation", "Wide (no processing)"), listOf("standard", "isolation", "wide"))
                seek("mic_pct", "Microphone volume (50 = normal)", 50, 100)
                seek("vox_level", "Voice activation level", 10, 100)
                listOf("auto", "builtin", "headset", "bluetooth").let {
                    list("mic_device", "Microphone to use", "auto", it.map(MicCapture::choiceName), it)
                }
                sw("echo_cancel", "Echo cancellation", true)
                sw("noise_suppression", "Noise suppression (standard mode)", true)
                sw("agc", "Automatic gain control", true)
                sw("hear_myself", "Hear myself", false)
            }
            "speakers" -> {
                seek("speaker_pct", "Speaker volume (50 = normal)", 50, 100)
                seek("media_volume", "Call volume (100 = unchanged)", 100, 100)
                sw("mute_on_tx", "Mute speakers while I talk (stops echo)", false)
                category("Earpiece")
                sw("use_earpiece", "Play through the earpiece instead of the speaker", false)
                sw("proximity", "Turn the screen off when the phone is at my ear", false)
            }
            "sounds" -> {
                action("Sound themes", "Choose, create, import or edit sound themes.") {
                    startActivity(Intent(requireContext(), SoundThemesActivity::class.java))
                }
                seek("sound_volume", "Sound event volume", 80, 100)
                sw("a11y_volume", "Play sounds and speech at the accessibility volume", false)
                action("Which sounds play", "Turn each sound on or off") { open("sound_events") }
            }
            "speech" -> {
                list("tts_mode", "Speak events with", "screenreader", listOf(
                    "My screen reader (TalkBack, Jieshuo and others)",
                    "A text to speech engine",
                    "Do not speak"), listOf("screenreader", "tts", "off"))
                // Engines are read each time the page is built.
                category("Text to speech engine")
                // A throwaway engine is created only to list the installed engines and is shut
                // down right away. If that fails, the list holds only the default entry.
                val engines = try {
                    val t = TextToSpeech(requireContext(), null)
                    val list = t.engines; t.shutdown(); list
                } catch (e: Exception) {
                    emptyList()
                }
                val labels = listOf("Phone default") + engines.map { it.label }
                // The empty value goes with "Phone default" and is also the default, so a new
                // install selects that entry.
                val engValues = listOf("") + engines.map { it.name }
                list("tts_engine", "Text to speech engine", "", labels, engValues)
                // The min argument raises the lower bound, giving a range of 30 to 300 around a
                // default of 100.
                seek("tts_rate", "Speech rate (100 = normal)", 100, 300, 30)
                category("Events")
                action("What is spoken", "Turn each spoken event on or off") { open("speech_events") }
            }
            "speech_events" -> {
                // Each event becomes a switch keyed "tts_" plus its id. All are on by default
                // except chanmsg_sent and user_moved.
                fun speechEvents(title: String, items: List<Pair<String, String>>) {
                    category(title)
                    items.forEach { (k, l) ->
                        sw("tts_$k", l, k !in setOf("chanmsg_sent", "user_moved"))
                    }
                }
                speechEvents("Users", listOf(
                    "channel_join" to "User joins the channel",
                    "channel_leave" to "User leaves the channel",
                    "server_login" to "User logs in",
                    "server_logout" to "User logs out",
                    "user_moved" to "Users joining other channels",
                    "question" to "Someone has a question",
                ))
                speechEvents("Messages", listOf(
                    "chanmsg" to "Channel messages",
                    "chanmsg_sent" to "Channel messages I send",
                    "pm" to "Private messages",
                    "bcast" to "Broadcast messages",
                    "typing" to "Someone is typing",
                ))
                speechEvents("Files", listOf(
                    "files" to "Files added or removed",
                    "filetx_done" to "File transfer finished",
                ))
                speechEvents("Channel and connection", listOf(
                    "channel_rules" to "Channel rule changes",
                    "vox" to "Voice activation on or off",
                    "mute" to "Speakers muted or on",
                    "system" to "Connection and other messages",
                    "serverlost" to "Connection lost",
                ))
            }
            "sound_events" -> Sounds.EVENTS.forEach {
                // One switch per event known to Sounds, keyed "snd_" plus the event key, and on by
                // default.
                sw("snd_${it.key}", it.title, true)
            }
            "messages" -> {
                sw("vibrate_pm", "Vibrate on a private message in the background", true)
                sw("bg_session_feedback", "Sounds and speech from other open servers too", true)
                category("Chat history shows")
                sw("log_joins_current", "Users joining and leaving my channel", true)
                sw("log_joins_other", "Users joining and leaving other channels", false)
                sw("log_users_logged", "Users logging in and out", true)
                sw("log_files", "Files added and removed", true)
                sw("log_audio_device", "Audio devices connected and removed", false)
            }
            "calls" -> {
                // The listener returns true, so the switch saves even when permission is missing.
                // onSharedPreferenceChanged then restarts call listening, and the permission
                // result below restarts it again.
                sw("mute_on_call", "Mute TeamTalk during phone calls, then turn it back on", true)
                    .setOnPreferenceChangeListener { _, new ->
                        if (new == true && ContextCompat.checkSelfPermission(requireContext(),
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                            askPhone.launch(Manifest.permission.READ_PHONE_STATE)
                        true
                    }
                category("Quiet hours")
                sw("dnd_enabled", "Quiet hours: no sounds or speech, still connected", false)
                // The time keyboard guides input, but the text is stored as typed, so its format
                // is not checked here.
                text("dnd_from", "Quiet hours start (24-hour time, for example 22:00)", "22:00",
                    InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
                text("dnd_to", "Quiet hours end (for example 07:00)", "07:00",
                    InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
            }
            "stream" -> {
                list("stream_source", "Stream source", "internal",
                    listOf("Internal sound only", "Internal sound and microphone"),
                    listOf("internal", "internal_mic"))
                seek("stream_volume", "Stream volume", 30, 100)
                sw("share_with_reader",
                    "Screen reader in the stream", false,
                    "Works only when your screen reader speaks on the media volume")
                sw("stream_check_spoken", "Say the stream check 6 seconds after a stream starts", false)
                sw("hear_my_stream", "Hear my own stream", true)
            }
            "recording" -> {
                list("record_format", "Recording format", "mp3",
                    listOf("MP3", "WAV"), listOf("mp3", "wav"))
                sw("record_separate", "One file per user instead of one mixed file", false)
            }
            "subs" -> {
                val types = listOf(
                    "txtmsg" to "Private messages",
                    "chanmsg" to "Channel messages",
                    "bcastmsg" to "Broadcast messages",
                    "custom" to "Typing and encryption messages",
                    "voice" to "Voice",
                    "mediafile" to "Media files",
                    "video" to "Video",
                    "desktop" to "Desktop",
                )
                // Video and desktop are the only types left off by default. Every switch here uses
                // a "sub_" key, so a change goes through the batched reapply in the activity.
                val defaultOn = setOf("txtmsg", "chanmsg", "bcastmsg", "voice", "mediafile", "custom")
                types.forEach { (k, label) ->
                    sw("sub_$k", label, k in defaultOn)
                }
            }
            "about" -> {
                // The click handler is empty, so this row only shows version and credit text.
                action("TeamTalk Go 1.4.2",
                    "Made by Example Apps. Uses the TeamTalk 5 SDK by BearWare.dk.") {}
                sw("check_updates", "Check for updates when the app starts", true)
            }
            else -> {}
        }

        /**
         * Registered as a property initializer so it exists before the fragment is started, as the
         * Activity Result API needs. The callback restarts call listening whether or not the
         * permission was granted.
         */
        private val askPhone = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            TTService.instance?.restartCallListening()
        }

        companion object {
            const val PAGE = "page"
            /**
             * The page id travels in the arguments bundle, which the fragment manager keeps, so a
             * recreated fragment rebuilds the same page.
             */
            fun of(page: String) = Frag().apply { arguments = Bundle().apply { putString(PAGE, page) } }

            // The page id drives both the body (build()) and the window title
            // via pageTitle(). The summary (Triple.third) is the row's subtitle
            // in the top-level menu.
            val PAGES: List<Triple<String, String, String>> = listOf(
                Triple("profile", "Profile", "Nickname, status message, gender, client name"),
                Triple("stream", "Phone audio stream", "Stream source, volume, screen reader in the stream"),
                Triple("connection", "Connection and servers", "Joining channels, reconnecting, server list, battery"),
                Triple("away", "Auto away", "Set away when the app is not used"),
                Triple("display", "Display", "Theme, text size, tab bar, user list"),
                Triple("talking", "Talk button", "Press or hold, volume key, headset button, vibration"),
                Triple("mic", "Microphone", "Bluetooth headset, stereo, mode, volume, voice activation, processing"),
                Triple("speakers", "Speakers", "Volume, earpiece, mute while talking"),
                Triple("sounds", "Sounds", "Sound themes, sound volume, which sounds play"),
                Triple("speech", "Speech", "Screen reader or text to speech, speech rate, what is spoken"),
                Triple("messages", "Messages and chat history", "Private messages, other servers, what the chat history shows"),
                Triple("calls", "Phone calls and quiet hours", "Mute during calls, quiet hours"),
                Triple("recording", "Recording", "Format, one file per user"),
                Triple("subs", "Subscriptions for new users", "What you receive from users by default"),
                Triple("about", "About and updates", "Version, update check"),
            )

            // Subpage ids reachable from a page (rather than from the root
            // menu). pageTitle() consults this after the root list misses.
            val SUBPAGES: Map<String, String> = mapOf(
                "sound_events" to "Which sounds play",
                "speech_events" to "What is spoken",
            )
        }
    }
}
