/*
 * The app's foreground service. It owns the settings, sounds, speech, microphone, both streamers,
 * the bridge, the open sessions and the running bots, and drives them from one main-thread loop
 * every 20 ms, since nothing else drains the SDK's event queues. Sessions and helpers call back
 * into it; it turns those calls into chat lines, sounds and speech per the user's switches, keeps
 * talk state across reconnects and phone calls, and tells the bound screens about each change.
 */
package org.telnovio.teamtalkgo.tt

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat

import dk.bearware.AudioCodec
import dk.bearware.AudioFileFormat
import dk.bearware.FileTransfer
import dk.bearware.RemoteFile
import dk.bearware.TeamTalkBase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.telnovio.teamtalkgo.Legacy
import org.telnovio.teamtalkgo.License
import org.telnovio.teamtalkgo.Prefs
import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.data.BotEntry
import org.telnovio.teamtalkgo.data.BotStore
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.data.ServerStore
import org.telnovio.teamtalkgo.ui.BaseActivity
import org.telnovio.teamtalkgo.ui.ChatActivity

class TTService : Service() {

    /** What bound screens get: the service itself. */
    inner class LocalBinder : Binder() { val service: TTService get() = this@TTService }
    private val binder = LocalBinder()
    override fun onBind(intent: Intent?): IBinder = binder

    // Made in onCreate, in the order their initialisers need (prefs before sounds and media).
    lateinit var prefs: Prefs; private set
    lateinit var sounds: Sounds; private set
    lateinit var speech: Announcer; private set
    lateinit var store: ServerStore; private set
    lateinit var mic: MicCapture; private set
    lateinit var media: MediaStreamer; private set
    lateinit var appAudio: AppAudioStreamer; private set
    lateinit var bridge: Bridge; private set
    /** The main thread; workers post their results here. */
    val main = Handler(Looper.getMainLooper())

    // sessions

    private val open = ArrayList<Session>()
    val sessions: List<Session> get() = open
    /** The session MainActivity shows; the newest one unless the user picks another. */
    var activeSession: Session? = null; private set
    private var nextSid = 1

    fun setActive(s: Session) { activeSession = s; changed(null) }
    fun isActive(s: Session): Boolean = s === activeSession

    /** Opens a new session and makes it active; monitor is set before it connects. */
    fun connect(entry: ServerEntry, monitor: Boolean): Session {
        val s = Session(this, entry, nextSid++)
        s.monitor = monitor
        open.add(s); activeSession = s
        s.connect()
        updateForeground(); changed(null)
        return s
    }

    /** Unhooks the session from mic, streams and bridge, closes it and picks another active one. */
    fun closeSession(s: Session) {
        unhook(s)
        s.close()
        open.remove(s); loggedIn.remove(s); mutedShown.remove(s)
        if (activeSession === s) activeSession = open.lastOrNull()
        updateForeground(); changed(null)
    }

    /** Exit: every session, bot, stream and the mic end, then the service stops. */
    fun quitAll() {
        open.toList().forEach { closeSession(it) }
        bots.toList().forEach { stopBotById(it.id) }
        bridge.stop(); media.stop(); appAudio.stop(); mic.stopAll()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // screens

    private val screens = ArrayList<BaseActivity>()
    /** The screen in front, set by BaseActivity between onResume and onPause; null in background. */
    var front: BaseActivity? = null
    /** (sid, uid) of the chat ChatActivity shows. */
    var chatOpen: Pair<Int, Int>? = null

    fun addScreen(a: BaseActivity) { if (a !in screens) screens.add(a) }
    fun removeScreen(a: BaseActivity) { screens.remove(a); if (front === a) front = null }
    /** Tells every bound screen; null = not about one session. */
    fun changed(s: Session?) { screens.toList().forEach { it.onChanged(s) } }
    fun isChatOpen(s: Session, userId: Int): Boolean = chatOpen == Pair(s.sid, userId)

    /** Tells the user about a fault: on the screen in front, else aloud. */
    fun error(msg: String) { val f = front; if (f != null) f.say(msg) else speech.speak(msg) }

    // lifecycle

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        sounds = Sounds(this, prefs)
        speech = Announcer(this, prefs)
        store = ServerStore(this)
        mic = MicCapture(this)
        media = MediaStreamer(this)
        appAudio = AppAudioStreamer(this)
        bridge = Bridge(this)
        if (!licensed) { TeamTalkBase.setLicenseInformation(License.REGISTRATION_NAME, License.REGISTRATION_KEY); licensed = true }
        sounds.preload()
        updateForeground()
        restartCallListening()
        applyAudioRoute()
        mediaButtons(true)
        main.post(loop)
        instance = this
        BotStore(this).load().filter { it.autoStart }.forEach { startBot(it) }
        pending.toList().also { pending.clear() }.forEach { (e, m) -> connect(e, m) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        instance = null
        main.removeCallbacks(loop)
        open.toList().forEach { closeSession(it) }
        bots.toList().forEach { stopBotById(it.id) }
        callListener?.let { Legacy.stopCalls(phone, it) }; callListener = null
        mediaButtons(false)
        speech.shutdown()
        YtDlpWorker.stop()
        super.onDestroy()
    }

    /** While the service runs, MediaButtonReceiver gets the headset button's presses. */
    private fun mediaButtons(on: Boolean) = Legacy.mediaButtons(getSystemService(Context.AUDIO_SERVICE) as AudioManager,
        ComponentName(this, MediaButtonReceiver::class.java), on)

    /**
     * Foreground notice with the sessions' names. The media-projection type only takes once the
     * user has consented, and the microphone type only with its permission, so each is tried in turn.
     */
    fun updateForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Connection", NotificationManager.IMPORTANCE_LOW))
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val n = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_server)
            .setContentTitle(getString(R.string.app_name)).setOngoing(true)
            .setContentText(if (open.isEmpty()) "Not connected" else open.joinToString { it.title })
            .apply { if (launch != null) setContentIntent(PendingIntent.getActivity(this@TTService, 0, launch, PendingIntent.FLAG_IMMUTABLE)) }
            .build()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return startForeground(1, n)
        val play = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && granted(Manifest.permission.RECORD_AUDIO)) play or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else play
        for (t in listOf(types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, types, play))
            try { return startForeground(1, n, t) } catch (e: Exception) {}
        nm.notify(1, n)
    }

    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    // the loop

    private var ticks = 0L
    /** Sessions last seen logged in, for the "connected" sound. */
    private val loggedIn = HashSet<Session>()
    private val loop = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            for (s in open.toList()) {
                s.pump(); s.tick(now)
                if (s.state == Session.State.LOGGED_IN) { if (loggedIn.add(s)) { event(s, "connected", null, false); updateForeground() } }
                else loggedIn.remove(s)
            }
            for (b in bots.toList()) { b.tick(now); b.pump() }
            bridge.tick()
            ticks++
            if (ticks % 250 == 0L) open.forEach { it.samplePing() }
            if (ticks % 50 == 0L) checkAway(now)
            main.postDelayed(this, 20)
        }
    }

    // events: lines, sounds, speech

    /** Quiet hours: dnd_from..dnd_to, across midnight when from is later than to. */
    private fun quiet(): Boolean {
        if (!prefs.dndEnabled) return false
        fun min(t: String): Int? = t.trim().split(":").let { p ->
            val h = p[0].toIntOrNull() ?: return null
            h * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0) }
        val from = min(prefs.dndFrom) ?: return false
        val to = min(prefs.dndTo) ?: return false
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        return if (from <= to) now in from until to else now >= from || now < to
    }

    /** Sounds and speech are allowed: no quiet hours, and the active session or others wanted too. */
    private fun feedback(s: Session) = !quiet() && (isActive(s) || prefs.backgroundSessionFeedback)

    /**
     * key = the Sounds key, played if switched on; sound = the speech switch tts_<sound>; text is
     * spoken when given and allowed.
     */
    fun event(s: Session, key: String, text: String?, flag: Boolean = true, sound: String = key) {
        if (!feedback(s)) return
        sounds.play(key)
        if (text != null && flag && prefs.ttsOn(sound)) speech.speak(text)
    }

    private fun line(s: Session, text: String) {
        s.chat.add(ChatLine(LineKind.SYSTEM, 0, "", text))
        s.trim(s.chat)
    }

    fun sysLine(s: Session, text: String, speak: Boolean = true) {
        line(s, text)
        if (speak && feedback(s) && prefs.ttsOn("system")) speech.speak(text)
        changed(s)
    }

    /** History lines per the log_* switches. */
    fun logEvent(s: Session, key: String, text: String) {
        if (prefs.sp.getBoolean("log_$key", key in LOG_ON)) { line(s, text); changed(s) }
    }

    /** Logins, logouts, joins and leaves seen in monitor mode: shown and spoken. */
    fun monitorLine(s: Session, text: String) {
        line(s, text)
        if (feedback(s)) speech.speak(text)
    }

    fun ttsOnly(s: Session, key: String, text: String) {
        if (feedback(s) && prefs.ttsOn(key)) speech.speak(text)
    }

    /** The line came first; the dialog is for the screen in front. */
    fun kicked(s: Session, msg: String) {
        if (prefs.dialogOnKick) front?.info("Kicked", msg)
    }

    fun typing(s: Session, userId: Int) = event(s, "typing", "${s.nameOf(userId)} is typing")

    fun privateMessage(s: Session, from: Int, name: String, text: String) {
        event(s, "pm", "$name: $text")
        if (front == null && prefs.vibratePm) vibrate(300)
        if (prefs.openChatOnPm && !isChatOpen(s, from))
            startActivity(ChatActivity.intent(this, s.sid, from).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun transferDone(s: Session, ft: FileTransfer, ok: Boolean) {
        val name = ft.szRemoteFileName.ifBlank { File(ft.szLocalFilePath).name }
        // Uploads go from a cache copy, which is no longer needed.
        if (!ft.bInbound && ft.szLocalFilePath.startsWith(cacheDir.path)) File(ft.szLocalFilePath).delete()
        if (ok) {
            val t = (if (ft.bInbound) "Downloaded " else "Uploaded ") + name
            line(s, "$t."); event(s, "filetx_done", t)
        } else sysLine(s, "The transfer of $name failed.")
    }

    fun talkingChanged(s: Session) {
        // With one file per user, a talker heard for the first time gets a file.
        recordings[s]?.let { r -> s.users.keys.forEach { r.addUser(s, it) } }
        changed(s)
    }

    /** handle() refreshes the screens after it. */
    fun onMyUserUpdate(s: Session) {}

    /** Own join or leave; after a reconnect's join, talk resumes as it was. */
    fun onMyChannelChanged(s: Session) {
        bridge.onMyChannelChanged(s)
        if (s.myChannelId > 0 && (s.txAfterReconnect || s.voxAfterReconnect)) {
            if (s.txAfterReconnect) mic.setTx(s, true)
            if (s.voxAfterReconnect) mic.setVox(s, true)
            s.txAfterReconnect = false; s.voxAfterReconnect = false
            if (prefs.muteOnTx) applySpeakers(s)
        }
    }

    /** Remembers talk for the reconnect, then unhooks the session. */
    fun onConnectionLost(s: Session) {
        s.txAfterReconnect = isTransmitting(s); s.voxAfterReconnect = isVox(s)
        unhook(s)
    }

    /** The session leaves the bridge, both streamers, the mic and any recording. */
    private fun unhook(s: Session) {
        bridge.onSessionGone(s); media.onSessionGone(s); appAudio.onSessionGone(s); mic.remove(s)
        if (isRecording(s)) stopRecording(s)
    }

    // speakers

    /** Last mute shown per session, so a change plays mute_all/unmute_all once. */
    private val mutedShown = HashMap<Session, Boolean>()

    /** Master volume scaled by media_volume; muted by the user, while talking (mute_on_tx) or in a call. */
    fun applySpeakers(s: Session) {
        s.tt.setSoundOutputVolume(Session.volumeToTT(prefs.masterVolume * prefs.mediaVolume / 100))
        s.tt.setSoundOutputMute(s.speakersMuted || (prefs.muteOnTx && isTransmitting(s)) || (inCall && prefs.muteOnCall))
        if ((mutedShown.put(s, s.speakersMuted) ?: false) != s.speakersMuted)
            event(s, if (s.speakersMuted) "mute_all" else "unmute_all",
                if (s.speakersMuted) "Speakers muted" else "Speakers on", sound = "mute")
    }

    /** v is prefs.masterVolume, already stored. */
    fun setMasterVolume(v: Int) = open.forEach { applySpeakers(it) }

    /** Earpiece (call mode, speaker off) or the speaker, unless a Bluetooth route holds the call mode. */
    fun applyAudioRoute() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (prefs.useEarpiece) { am.mode = AudioManager.MODE_IN_COMMUNICATION; Legacy.speakerOff(am) }
        else if (am.mode == AudioManager.MODE_IN_COMMUNICATION && !Legacy.btActive(am)) am.mode = AudioManager.MODE_NORMAL
    }

    // status and auto-away

    private var away = false
    private var lastUse = System.currentTimeMillis()
    private var voxBeforeAway = emptyList<Session>()

    /** Low byte 1 = away, 2 = question; auto-away shows as away while nothing else is set. */
    var statusMode: Int = 0
        get() = if (away && field and 0xFF == 0) field or 1 else field
        set(v) { field = v; open.forEach { it.applyStatus() } }

    fun isAway(): Boolean = away

    /** The user did something: back from auto-away. */
    fun touch() { lastUse = System.currentTimeMillis(); if (away) setAway(false) }

    private fun checkAway(now: Long) {
        val sec = prefs.autoAwaySec
        if (!away && sec > 0 && open.isNotEmpty() && now - lastUse >= sec * 1000L) setAway(true)
    }

    private fun setAway(on: Boolean) {
        away = on
        if (on && prefs.autoAwayNoVox) { voxBeforeAway = mic.vox.toList(); voxBeforeAway.forEach { mic.setVox(it, false) } }
        if (!on) { voxBeforeAway.filter { it in open }.forEach { mic.setVox(it, true) }; voxBeforeAway = emptyList() }
        open.forEach { it.applyStatus() }
        changed(null)
    }

    // mic and talk

    fun isTransmitting(s: Session): Boolean = s in mic.tx
    fun isVox(s: Session): Boolean = s in mic.vox

    /** Talk on or off, with its sound, vibration and mute_on_tx. */
    fun setTx(s: Session, on: Boolean) {
        if (!mic.setTx(s, on) || isTransmitting(s) != on) return changed(s)
        event(s, if (on) "tx_on" else "tx_off", if (on) "Talking" else "Stopped talking", sound = "transmit")
        if (on && prefs.vibrateTx) vibrate(40)
        if (prefs.muteOnTx) applySpeakers(s)
        changed(s)
    }

    fun setVox(s: Session, on: Boolean) {
        mic.setVox(s, on)
        event(s, if (on) "vox_on" else "vox_off", if (on) "Voice activation on" else "Voice activation off", sound = "vox")
        changed(s)
    }

    fun stopVoiceFor(s: Session) = mic.remove(s)
    fun stopLibraryVoice(s: Session) = mic.remove(s)
    fun restoreMic(s: Session, tx: Boolean, vox: Boolean) { mic.setTx(s, tx); mic.setVox(s, vox) }

    /** A bridged session gets its audio from the bridge, not the mic. */
    fun isSilencedForMic(s: Session): Boolean = bridge.has(s)

    /** Effects are set when the mic opens; level and gain are read per frame. */
    fun audioSettingChanged(key: String?) { if (key != "mic_pct" && key != "vox_level") mic.reopen() }
    fun microphoneChanged() = mic.reopen()

    /** Only calls take the mic from the app, and those come from the call state, so no marking is needed. */
    fun markOwnMicChange() {}

    // phone calls

    @Volatile var inCall = false; private set
    /** True while a call has the mic: talk is held and given back after it. */
    var micYielded = false; private set
    private var callListener: Any? = null
    private var heldTalk = emptyList<Triple<Session, Boolean, Boolean>>()
    private val phone get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /** Listens to the call state while mute_on_call is on and the permission is there. */
    fun restartCallListening() {
        callListener?.let { Legacy.stopCalls(phone, it) }; callListener = null
        if (prefs.muteOnCall && granted(Manifest.permission.READ_PHONE_STATE))
            callListener = Legacy.listenCalls(phone) { onCallState(it) }
        else if (inCall) onCallState(TelephonyManager.CALL_STATE_IDLE)
    }

    private fun onCallState(state: Int) {
        val call = state != TelephonyManager.CALL_STATE_IDLE
        if (call == inCall) return
        inCall = call; micYielded = call
        if (call) {
            heldTalk = open.map { Triple(it, isTransmitting(it), isVox(it)) }.filter { it.second || it.third }
            heldTalk.forEach { mic.remove(it.first) }
        } else {
            heldTalk.filter { it.first in open }.forEach { (s, tx, vox) -> restoreMic(s, tx, vox) }
            heldTalk = emptyList()
        }
        appAudio.pauseMic(call)
        open.forEach { applySpeakers(it) }
        changed(null)
    }

    private fun vibrate(ms: Long) {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // files

    /** Characters a file name may not hold. */
    private val unsafeName = Regex("[\\\\/:*?\"<>|]")

    /** A picked file copied into its own cache folder under its own name; null if unreadable. */
    fun copyToCache(uri: Uri, name: String): File? = try {
        val dir = File(cacheDir, "picked/" + System.nanoTime()).apply { mkdirs() }
        val f = File(dir, name.replace(unsafeName, "_").ifBlank { "file" })
        contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
        f
    } catch (e: Exception) { null }

    fun downloadsDir(): File = getExternalFilesDir("Download") ?: File(filesDir, "Download").apply { mkdirs() }

    fun upload(s: Session, uri: Uri, name: String) {
        val f = copyToCache(uri, name) ?: return sysLine(s, "Could not read $name.")
        s.cmd(s.tt.doSendFile(s.myChannelId, f.path)) { ok, msg -> if (!ok) sysLine(s, "Upload of $name failed: $msg") }
    }

    fun download(s: Session, f: RemoteFile) {
        val to = File(downloadsDir(), f.szFileName).path
        s.cmd(s.tt.doRecvFile(f.nChannelID, f.nFileID, to)) { ok, msg -> if (!ok) sysLine(s, "Download of ${f.szFileName} failed: $msg") }
    }

    fun deleteFile(s: Session, f: RemoteFile) {
        s.cmd(s.tt.doDeleteFile(f.nChannelID, f.nFileID)) { ok, msg -> if (!ok) sysLine(s, "Could not delete ${f.szFileName}: $msg") }
    }

    // recording

    /** One recording: a muxed file, or a folder with a file per user. */
    private inner class Recording(val fmt: Int, val dir: File?) {
        val users = HashSet<Int>()
        fun addUser(s: Session, uid: Int) { if (dir != null && users.add(uid)) s.tt.setUserMediaStorageDir(uid, dir.path, "", fmt) }
    }
    private val recordings = HashMap<Session, Recording>()

    fun recordingsDir(): File = File(getExternalFilesDir(null) ?: filesDir, "Recordings").apply { mkdirs() }
    fun isRecording(s: Session): Boolean = s in recordings

    /** Null when recording started, else why not. */
    fun startRecording(s: Session): String? {
        if (s.state != Session.State.LOGGED_IN) return "Connect to a server first."
        if (isRecording(s)) return null
        val mp3 = prefs.recordFormat == "mp3"
        val fmt = if (mp3) AudioFileFormat.AFF_MP3_128KBIT_FORMAT else AudioFileFormat.AFF_WAVE_FORMAT
        val base = s.title.replace(unsafeName, "_") + " " +
            SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(Date())
        if (prefs.recordSeparate) {
            val r = Recording(fmt, File(recordingsDir(), base).apply { mkdirs() })
            recordings[s] = r
            s.users.keys.forEach { r.addUser(s, it) }
        } else {
            val f = File(recordingsDir(), base + if (mp3) ".mp3" else ".wav")
            if (!s.tt.startRecordingMuxedAudioFile(s.myChannel?.audiocodec ?: AudioCodec(), f.path, fmt))
                return "Could not start recording."
            recordings[s] = Recording(fmt, null)
        }
        changed(s)
        return null
    }

    fun stopRecording(s: Session) {
        val r = recordings.remove(s) ?: return
        if (r.dir == null) s.tt.stopRecordingMuxedAudioFile()
        else r.users.forEach { s.tt.setUserMediaStorageDir(it, "", "", AudioFileFormat.AFF_NONE) }
        changed(s)
    }

    // bots

    private val runningBots = ArrayList<Bot>()
    val bots: List<Bot> get() = runningBots

    /** A new Bot each time, since a stopped one has closed its client. */
    fun startBot(e: BotEntry) {
        stopBotById(e.id)
        val b = Bot(this, e)
        runningBots.add(b)
        b.start()
        botChanged(b)
    }

    fun stopBotById(id: String) {
        runningBots.filter { it.id == id }.forEach { runningBots.remove(it); it.stop() }
        changed(null)
    }

    fun botChanged(bot: Bot) = changed(null)
    fun saveBot(entry: BotEntry) = BotStore(this).addOrReplace(entry)

    companion object {
        /** The running service, published once its parts exist. */
        @Volatile var instance: TTService? = null; private set
        /** Connects asked for before the service was created; onCreate runs them. */
        private val pending = ArrayList<Pair<ServerEntry, Boolean>>()
        private var licensed = false
        private const val CHANNEL = "service"
        private val LOG_ON = setOf("joins_current", "users_logged", "files")

        /** Starts the service if needed, then connects. */
        fun connectTo(ctx: Context, entry: ServerEntry, monitor: Boolean) {
            instance?.let { it.connect(entry, monitor); return }
            pending.add(entry to monitor)
            val i = Intent(ctx, TTService::class.java)
            ctx.startForegroundService(i)
        }
    }
}
