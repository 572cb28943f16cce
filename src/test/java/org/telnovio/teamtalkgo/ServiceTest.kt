/*
 * Connects TTService to a local server and checks what it turns server events into, under the
 * user's switches, quiet hours, idling, calls and lost connections. Preferences are committed
 * before a connection starts, and admin clients made by other() join the same server to act on it
 * and observe the app. Speech is checked through the accessibility events the service sends, and
 * sounds through the SoundPool inside Sounds. The microphone, phone state and media button come
 * from Robolectric shadows.
 */
package org.telnovio.teamtalkgo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.view.KeyEvent
import android.view.accessibility.AccessibilityManager
import androidx.preference.PreferenceManager
import dk.bearware.Channel
import dk.bearware.ChannelType
import dk.bearware.TTMessage
import dk.bearware.TeamTalk5Pro
import dk.bearware.TeamTalkBase
import dk.bearware.User
import dk.bearware.UserState
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.telnovio.teamtalkgo.data.BotEntry
import org.telnovio.teamtalkgo.data.BotStore
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.data.ServerStore
import org.telnovio.teamtalkgo.tt.LineKind
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.Sounds
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.ui.ServerListActivity

/** The service as the app joins it, against the in-process stand-in server (one port per test). */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Clients made by other(), closed in tearDown so their connections end with the test.
     */
    private val others = ArrayList<TeamTalkBase>()

    @Before fun setUp() {
        // commit() writes synchronously, so the service reads these values when it starts; the
        // tests then check speech through accessibility events.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_updates", false)
            .putString("tts_mode", "screenreader").commit()
    }

    @After fun tearDown() { others.forEach { it.closeTeamTalk() }; Host.finish(); ShadowAudioRecord.clearSource() }

    /**
     * Booleans are stored as booleans and every other value as its string, so a number such as
     * auto_away_sec "1" is stored as text.
     */
    private fun prefs(vararg kv: Pair<String, Any>) = PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
        kv.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) } }.commit()

    private fun entry(port: Int, channel: String = "") =
        ServerEntry(name = "Test $port", host = "localhost", tcpPort = port, udpPort = port, channel = channel, monitorMode = "normal")

    /** Another client on the server, as admin; waits for the event [ev] after each step. */
    private fun other(port: Int, nick: String): TeamTalkBase {
        val t = TeamTalk5Pro().also { others.add(it) }
        // Each call waits for one event number before the next call is made.
        t.connect("localhost", port, port, 0, 0, false); await(t, 10)
        t.doLoginEx(nick, "admin", "admin", "test"); await(t, 220)
        return t
    }

    /**
     * Polls with a zero timeout and sleeps 5 ms only when the queue is empty; events of other
     * kinds are taken and dropped, and after 5 seconds the test fails naming the event.
     */
    private fun await(t: TeamTalkBase, ev: Int) {
        val m = TTMessage(); val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) { if (t.getMessage(m, 0)) { if (m.nClientEvent == ev) return } else Thread.sleep(5) }
        error("no event $ev")
    }

    private fun connect(e: ServerEntry): Session {
        TTService.connectTo(app, e, false)
        // Ready means the first session has a channel id above 0; a missing service or session
        // counts as 0.
        assertTrue(Host.until { Host.svc?.sessions?.firstOrNull()?.myChannelId ?: 0 > 0 })
        return Host.svc!!.sessions.first()
    }

    private fun svc() = Host.svc!!
    /**
     * Reads the private pool field of the service's Sounds to get its SoundPool shadow, which
     * records the resources played.
     */
    private fun pool() = shadowOf(Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(svc().sounds) as SoundPool)
    private fun a11y() = shadowOf(svc().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
    /**
     * Each event's text parts are joined into one string.
     */
    private fun spoken() = a11y().sentAccessibilityEvents.map { it.text.joinToString() }
    /**
     * Only SYSTEM lines, the ones compared against server events below.
     */
    private fun lines(s: Session) = s.chat.filter { it.kind == LineKind.SYSTEM }.map { it.text }

    @Test fun connectFromServerListJoinsTheEntrysChannel() {
        val admin = other(21001, "Admin")
        // A permanent channel under channel 1, the channel other tests join directly.
        admin.doMakeChannel(Channel().apply { nParentID = 1; szName = "Lobby"; uChannelType = ChannelType.CHANNEL_PERMANENT })
        await(admin, 220)
        // The entry's channel path makes Connect go on to Lobby after login.
        ServerStore(app).addOrReplace(entry(21001, "/Lobby/"))
        Host.launch(ServerListActivity::class.java)
        Host.click("Test 21001")
        Host.click("Connect")
        // The id is read from the admin's view to compare with the session's.
        val lobby = admin.getChannelIDFromPath("/Lobby/")
        assertTrue(Host.until { svc().activeSession?.myChannelId == lobby })
        val s = svc().activeSession!!
        assertEquals(Session.State.LOGGED_IN, s.state)
        assertTrue(lines(s).contains("Joined channel Lobby."))
        // A connected service posts a foreground notification.
        assertTrue(shadowOf(svc()).lastForegroundNotification != null)
    }

    @Test fun serverEventsBecomeLinesSoundsAndSpeechPerTheSwitches() {
        // Only the leave sound is switched off; its line and its speech must remain.
        prefs("snd_user_left" to false)
        val s = connect(entry(21002))
        a11y().setEnabled(true)
        val bob = other(21002, "Bob")
        bob.doJoinChannelByID(1, ""); await(bob, 220)
        // A join gives a line, the join sound and speech; the spoken text has no final period.
        assertTrue(Host.until { lines(s).contains("Bob joined the channel.") })
        assertTrue(pool().wasResourcePlayed(R.raw.user_join))
        assertTrue(spoken().contains("Bob joined the channel"))
        bob.doLeaveChannel(); await(bob, 220)
        assertTrue(Host.until { lines(s).contains("Bob left the channel.") })
        assertTrue(spoken().contains("Bob left the channel"))
        // The switch silences only the sound.
        assertFalse(pool().wasResourcePlayed(R.raw.user_left))
    }

    @Test fun quietHoursSilenceSoundsAndSpeech() {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Example at h = 23: quiet from 22:00 to 01:00, so the window holds the current hour at
        // any time of day, across midnight too.
        prefs("dnd_enabled" to true, "dnd_from" to "%02d:00".format((h + 23) % 24), "dnd_to" to "%02d:00".format((h + 2) % 24))
        val s = connect(entry(21003))
        a11y().setEnabled(true)
        // Drops what was played while connecting, so only sounds after this count.
        pool().clearPlayed()
        val bob = other(21003, "Bob")
        bob.doJoinChannelByID(1, ""); await(bob, 220)
        assertTrue(Host.until { lines(s).contains("Bob joined the channel.") })
        assertFalse(pool().wasResourcePlayed(R.raw.user_join))
        // The line is still written while neither a sound nor speech comes out.
        assertTrue(spoken().isEmpty())
    }

    @Test fun monitorJoinsNoChannelAndSpeaksLogins() {
        // true asks for monitor mode.
        TTService.connectTo(app, entry(21008), true)
        assertTrue(Host.until { Host.svc?.sessions?.firstOrNull()?.let { lines(it).contains("Monitoring Test 21008 server. You are in no channel.") } == true })
        val s = svc().sessions.first()
        a11y().setEnabled(true)
        other(21008, "Bob")
        assertTrue(Host.until { lines(s).contains("Bob has logged in.") })
        assertTrue(spoken().contains("Bob has logged in."))
        // A monitor session stays in no channel, so its channel id is 0.
        assertEquals(0, s.myChannelId)
    }

    @Test fun autoAwayAfterIdleSecondsUntilTheUserIsBack() {
        // Away after one idle second.
        prefs("auto_away_sec" to "1")
        val s = connect(entry(21009))
        val bob = other(21009, "Bob")
        // The session's status as Bob sees it, low byte only: 1 while away and 0 once back, as the
        // checks below expect.
        fun status() = User().also { bob.getUser(s.myId, it) }.nStatusMode and 0xFF
        assertTrue(Host.until { svc().isAway() && status() == 1 })
        // touch() clears away at once; the server then reports status 0.
        svc().touch()
        assertFalse(svc().isAway())
        assertTrue(Host.until { status() == 0 })
    }

    /** The mic gives a 20 ms tone frame per read, as a device would. */
    private fun microphone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Fills all n samples with a square wave, 20 samples at +8000 then 20 at -8000, and
        // reports n read.
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            Thread.sleep(20); for (i in 0 until n) a[off + i] = if (i % 40 < 20) 8000 else -8000; return n
        }
    })

    /**
     * Talking means getUser succeeds and the voice bit is set in the user's state.
     */
    private fun talking(viewer: TeamTalkBase, uid: Int) =
        User().let { viewer.getUser(uid, it) && it.uUserState and UserState.USERSTATE_VOICE != 0 }

    /** As the network would drop it: the server loses the client, which sees CON_LOST. */
    private fun dropConnection(t: TeamTalkBase) {
        // Reaches the private srv field and, while holding srv's lock, calls its private logout(t)
        // and clears the field, so the server side forgets this client first.
        val f = TeamTalkBase::class.java.getDeclaredField("srv").apply { isAccessible = true }
        val srv = f.get(t)
        synchronized(srv) {
            srv.javaClass.getDeclaredMethod("logout", TeamTalkBase::class.java).apply { isAccessible = true }.invoke(srv, t)
            f.set(t, null)
        }
        // Only then is event 30 posted into the client's own queue.
        TeamTalkBase::class.java.getDeclaredMethod("post", TTMessage::class.java).apply { isAccessible = true }
            .invoke(t, TTMessage().apply { nClientEvent = 30 })
    }

    @Test fun headsetButtonTalksAndALostConnectionReconnectsStillTalking() {
        microphone()
        val s = connect(entry(21004))
        val bob = other(21004, "Bob")
        bob.doJoinChannelByID(1, ""); await(bob, 220)
        // Android hands the press to the receiver that the service registered for media buttons.
        val press = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        // Exactly one receiver must be registered; its saved intent is what the press goes to.
        val registered = shadowOf(mediaButtonReceivers().single()).savedIntent
        // Copies that intent and adds the headset key press as its extra.
        app.sendBroadcast(Intent(registered).putExtra(Intent.EXTRA_KEY_EVENT, press))
        Host.idle(100)
        assertTrue(svc().isTransmitting(s))
        assertTrue(Host.until { talking(bob, s.myId) })
        dropConnection(s.tt)
        assertTrue(Host.until { s.state == Session.State.DISCONNECTED })
        assertFalse(svc().isTransmitting(s))
        // Allows up to 9 seconds for reconnecting to put the session back in a channel.
        assertTrue(Host.until(9000) { s.myChannelId > 0 })
        // Talking resumes after the reconnect without another press.
        assertTrue(svc().isTransmitting(s))
        assertTrue(Host.until { talking(bob, s.myId) })
        Host.finish()
        // Finishing releases the media-button registration.
        assertTrue(mediaButtonReceivers().isEmpty())
    }

    /** The media-button receivers registered with Android, as its media-session helper holds them. */
    private fun mediaButtonReceivers(): Set<PendingIntent> {
        // Calls the static getHelper of a hidden platform class by reflection.
        val h = Class.forName("android.media.session.MediaSessionLegacyHelper").getMethod("getHelper", Context::class.java).invoke(null, app)
        @Suppress("UNCHECKED_CAST")
        return (h.javaClass.getDeclaredField("mSessions").apply { isAccessible = true }.get(h) as Map<PendingIntent, Any>).keys
    }

    /** Bob talks for 200 ms. */
    private fun talk(t: TeamTalkBase) {
        // 10 blocks of 960 samples, each 20 ms at 48000 Hz mono, so 200 ms; 1920 bytes per block
        // are 960 16-bit samples.
        repeat(10) { t.insertAudioBlock(dk.bearware.AudioBlock().apply {
            nStreamID = 1; nSampleRate = 48000; nChannels = 1; nSamples = 960; lpRawAudio = ByteArray(1920) { (it % 7).toByte() } }) }
        // An empty AudioBlock is inserted after the voice.
        t.insertAudioBlock(dk.bearware.AudioBlock())
    }

    @Test fun recordingsGoToTheRecordingsFolderInTheChosenForm() {
        val s = connect(entry(21007))
        val bob = other(21007, "Bob")
        bob.doJoinChannelByID(1, ""); await(bob, 220)
        // Waits for both users to be listed; the result is not asserted.
        Host.until { s.users.size == 2 }
        // Set after connecting and before startRecording, which then writes separate WAV files.
        prefs("record_separate" to true, "record_format" to "wav")
        // startRecording returns null here and the session is recording afterwards.
        assertEquals(null, svc().startRecording(s))
        assertTrue(svc().isRecording(s))
        talk(bob); Host.idle(100)
        svc().stopRecording(s)
        // One folder in the recordings dir, and separate mode puts one file per user in it.
        val folder = svc().recordingsDir().listFiles()!!.single()
        val bobs = folder.listFiles()!!.single { it.name.endsWith(".wav") }
        assertTrue(folder.isDirectory && bobs.name.contains("Bob"))
        // A WAV file of Bob's 200 ms: the header, then 9600 samples of 16 bits.
        assertEquals("RIFF", String(bobs.readBytes(), 0, 4))
        // 10 blocks of 960 samples make 9600, times 2 bytes gives 19200 after the 44-byte header.
        assertEquals(44L + 19200, bobs.length())
    }

    @Test fun aPhoneCallHoldsTalkAndGivesItBackAfter() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        microphone()
        val s = connect(entry(21010))
        svc().setTx(s, true)
        val phone = shadowOf(svc().getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager)
        // An off-hook call; the 40 ms idle lets the service react.
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK); Host.idle(40)
        // micYielded shows that talking was given up for the call.
        assertTrue(svc().inCall && svc().micYielded)
        assertFalse(svc().isTransmitting(s))
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE); Host.idle(40)
        assertFalse(svc().inCall)
        // Talking comes back when the call ends, without calling setTx again.
        assertTrue(svc().isTransmitting(s))
    }

    @Test fun autostartBotsStartWithTheService() {
        // Both bots use the same server; only b1 has autoStart.
        BotStore(app).save(listOf(BotEntry(id = "b1", name = "DJ", server = entry(21005), autoStart = true),
            BotEntry(id = "b2", name = "Off", server = entry(21005), autoStart = false)))
        val s = connect(entry(21005))
        // Only autoStart bots start with the service.
        assertEquals(listOf("b1"), svc().bots.map { it.id })
        // The bot logs in with its name, DJ, and sits in channel 1.
        assertTrue(Host.until { s.users.values.any { it.szNickname == "DJ" && it.nChannelID == 1 } })
    }
}
