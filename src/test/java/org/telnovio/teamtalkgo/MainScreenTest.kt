/*
 * Exercises the main screen end to end. The app connects through TTService to a local TeamTalk
 * server on a port of its own for each test, and extra TeamTalk5Pro clients join the same root
 * channel. Each test taps through Host and checks what those clients receive and what the screen
 * shows. Client events are pulled with await, which discards what it skips, and with drain, which
 * keeps text messages per client in got. Audio comes from tone() for the microphone, speak() for
 * another client and wav() files for playlists, while phone-audio capture needs consentGranted()
 * and the audio-service proxy.
 */
package org.telnovio.teamtalkgo

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.widget.EditText
import java.lang.reflect.Proxy
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import dk.bearware.AudioBlock
import dk.bearware.Channel
import dk.bearware.ChannelType
import dk.bearware.TTMessage
import dk.bearware.TeamTalk5Pro
import dk.bearware.TeamTalkBase
import dk.bearware.TextMessage
import dk.bearware.StreamType
import dk.bearware.TextMsgType
import dk.bearware.User
import dk.bearware.UserState
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.tt.AppAudioStreamer
import org.telnovio.teamtalkgo.tt.LineKind
import org.telnovio.teamtalkgo.tt.MediaStreamer
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.Sounds
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.ui.*

/** The main screen: each job on it run against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    // Extra clients made by other(); tearDown closes each one.
    private val others = ArrayList<TeamTalkBase>()
    /** Text messages the other clients received, by client. */
    private val got = HashMap<TeamTalkBase, MutableList<TextMessage>>()

    @Before fun setUp() {
        // commit() writes synchronously, so these values are stored before the test goes on to
        // start anything.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_updates", false)
            .putString("tts_mode", "screenreader").commit()
    }

    @After fun tearDown() {
        // Puts AudioManager's cached service back only when a test swapped it; JUnit builds a new
        // test instance per test, so audioService is null otherwise.
        others.forEach { it.closeTeamTalk() }; Host.finish(); ShadowAudioRecord.clearSource()
        audioService?.let { AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, it) }
    }

    /** A microphone (or phone sound) giving a 20 ms tone frame per read, as a device would. */
    private fun tone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Each read sleeps 20 ms and fills n samples with a ±8000 square wave of period 40
        // samples, which paces the source the way a real device would.
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            Thread.sleep(20); for (i in 0 until n) a[off + i] = if (i % 40 < 20) 8000 else -8000; return n
        }
    })

    /** What the system's consent dialog returns when the user allows capture: a projection token. */
    private fun consentGranted(): Intent {
        // The hidden projection interfaces are reached by name; the token is a local Binder
        // carrying a proxy for IMediaProjection.
        val iface = Class.forName("android.media.projection.IMediaProjection")
        val binder = Binder()
        // Stopping the projection ends it through its callback, as the system does.
        val callback = Class.forName("android.media.projection.IMediaProjectionCallback")
        var started: Any? = null
        // The proxy's answers: start keeps its callback argument, stop calls that callback's
        // onStop, asBinder returns the binder, boolean methods answer true, int methods answer 0,
        // and every other method answers null.
        val impl = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, a ->
            if (m.name == "start") started = a[0]
            if (m.name == "stop") callback.getMethod("onStop").invoke(started)
            when { m.name == "asBinder" -> binder; m.returnType == java.lang.Boolean.TYPE -> true
                m.returnType == Integer.TYPE -> 0; else -> null } }
        // attachInterface lets an in-process receiver get the proxy back from the binder under the
        // interface's descriptor name.
        binder.attachInterface(impl as IInterface, iface.name)
        // The binder travels in the extra under which the platform delivers a media projection.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** Android's audio service registers the capture policy of a projection; Robolectric's answers null. */
    private var audioService: Any? = null
    private fun audioServiceRegistersPolicies() {
        // The original service is kept both to forward calls to and for tearDown to put back.
        val orig = AudioManager::class.java.getDeclaredMethod("getService").apply { isAccessible = true }.invoke(null)
        audioService = orig
        val iface = Class.forName("android.media.IAudioService")
        // Replaces the static cached service. registerAudioPolicy answers a fixed id and every
        // other call goes to the original; a is null for calls without arguments, hence the empty
        // array.
        AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null,
            Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, a ->
                if (m.name == "registerAudioPolicy") "capture-policy-1" else m.invoke(orig, *(a ?: emptyArray())) })
    }

    private fun svc() = Host.svc!!
    private fun shows(t: String) = Host.texts().any { it.contains(t) }
    // Keeps only the system lines of the chat, where notices such as "Uploaded hello.txt." appear.
    private fun lines(s: Session) = s.chat.filter { it.kind == LineKind.SYSTEM }.map { it.text }
    // The latest dialog shown; the cast fails if that dialog is not an AlertDialog.
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // Uses the same port for TCP and UDP and logs in as admin.
    private fun entry(port: Int) = ServerEntry(name = "Test $port", host = "localhost", tcpPort = port, udpPort = port,
        username = "admin", password = "admin", monitorMode = "normal")

    /** Connects the app as admin (it joins the root channel) and opens the main screen on it. */
    private fun open(port: Int): Session {
        TTService.connectTo(app, entry(port), false)
        // until returns false after 5 s, so the assert ends the test here if the join never
        // happens.
        assertTrue(Host.until { (Host.svc?.activeSession?.myChannelId ?: 0) > 0 })
        Host.launch(MainActivity::class.java)
        return svc().activeSession!!
    }

    /** Another client in the root channel of the server. */
    private fun other(port: Int, nick: String): TeamTalkBase {
        // Connects, logs in and joins channel 1, waiting in turn for event 10 and then twice for
        // event 220; each wait fails after 5 s.
        val t = TeamTalk5Pro().also { others.add(it) }
        t.connect("localhost", port, port, 0, 0, false); await(t, 10)
        t.doLoginEx(nick, "admin", "admin", "test"); await(t, 220)
        t.doJoinChannelByID(1, ""); await(t, 220)
        return t
    }

    private fun await(t: TeamTalkBase, ev: Int) {
        // Polls without blocking and sleeps 5 ms whenever nothing is queued. Events other than ev
        // are consumed and lost, so drain never sees them.
        val m = TTMessage(); val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) { if (t.getMessage(m, 0)) { if (m.nClientEvent == ev) return } else Thread.sleep(5) }
        error("no event $ev")
    }

    /** Reads what reached the client so far; returns the text messages it got. */
    private fun drain(t: TeamTalkBase): List<TextMessage> {
        // Messages pile up in got across calls, so a later check still finds what an earlier drain
        // read.
        val l = got.getOrPut(t) { ArrayList() }
        // A fresh TTMessage for each read; only events numbered 310 are kept, stored as their
        // textmessage.
        while (true) { val m = TTMessage(); if (!t.getMessage(m, 0)) break; if (m.nClientEvent == 310) l.add(m.textmessage) }
        return l
    }

    private fun talking(viewer: TeamTalkBase, uid: Int): Boolean {
        drain(viewer)
        // Infix and binds tighter than !=, so this tests the voice bit; the result is false if the
        // viewer does not know the user.
        return User().let { viewer.getUser(uid, it) && it.uUserState and UserState.USERSTATE_VOICE != 0 }
    }

    /** The client talks for ms: 20 ms blocks of a tone, then the end of the stream. */
    private fun speak(t: TeamTalkBase, ms: Int) {
        // 1920 bytes make 960 16-bit samples, which is 20 ms at 48 kHz. Each low byte is 0 and
        // each high byte is ±0x20, giving ±8192 that flips every 20 samples.
        val pcm = ByteArray(960 * 2) { i -> if (i % 2 == 1) (if (i / 40 % 2 == 0) 0x20 else -0x20).toByte() else 0 }
        repeat(ms / 20) {
            // One block is sent per 20 ms of Host time, so speak(bob, 1000) sends 50 blocks.
            t.insertAudioBlock(AudioBlock().apply { nStreamID = 7; nSampleRate = 48000; nChannels = 1; nSamples = 960; lpRawAudio = pcm })
            Host.idle(20)
        }
    }

    private fun send(t: TeamTalkBase, type: Int, to: Int, text: String) = t.doTextMessage(TextMessage().apply {
        // Channel messages go to channel 1, the root channel the clients joined; other types carry
        // channel 0.
        nMsgType = type; nToUserID = to; nChannelID = if (type == TextMsgType.MSGTYPE_CHANNEL) 1 else 0; szMessage = text })

    /** What a picker gives back, as the system would deliver it to the screen's request. */
    private fun pickerResult(request: Intent, data: Intent) {
        // receiveResult matches the request against one the top activity started, then the looper
        // runs so the result callback fires.
        shadowOf(Host.top).receiveResult(request, Activity.RESULT_OK, data); Host.idle()
    }

    private fun wav(name: String, seconds: Int): File = File(app.cacheDir, name).apply {
        // Data bytes for 48 kHz mono 16-bit are 96000 per second, so 6 s gives 576000.
        val n = 48000 * seconds * 2
        val h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(48000).putInt(96000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n)
        // Little-endian samples alternate 0x4000 and 0xC000, that is +16384 and -16384, the level
        // asserted at full volume.
        writeBytes(h.array() + ByteArray(n) { if (it % 4 == 1) 0x40 else if (it % 4 == 3) -0x40 else 0 })
    }

    @Test fun channelTreeJoinsAndLeavesThroughTheChannelMenu() {
        // The other client makes a permanent Lobby under the root before the app connects.
        val admin = other(23001, "Admin")
        admin.doMakeChannel(Channel().apply { nParentID = 1; szName = "Lobby"; uChannelType = ChannelType.CHANNEL_PERMANENT })
        await(admin, 220)
        val s = open(23001)
        val lobby = admin.getChannelIDFromPath("/Lobby/")
        assertTrue(Host.until { shows("Lobby (0)") })
        // The root channel counts 2: the app and Admin.
        assertTrue(shows("Root channel (2), my channel"))
        assertTrue(shows("Admin"))
        Host.screenshot("main_channels")
        Host.click("Lobby (0)")
        Host.click("Join")
        // After the join the app is in Lobby, so that channel counts 1 and is marked as the app's
        // own.
        assertTrue(Host.until { s.myChannelId == lobby && shows("Lobby (1), my channel") })
        Host.click("Lobby (1)")
        Host.click("Leave channel")
        // A channel id of 0 means the app is in no channel.
        assertTrue(Host.until { s.myChannelId == 0 })
    }

    @Test fun userMenuMutesAnotherUser() {
        val bob = other(23002, "Bob")
        open(23002)
        assertTrue(Host.until { shows("Bob") })
        Host.click("Bob")
        Host.click("Mute voice")
        assertTrue(Host.until { Host.texts().any { it.contains("Bob") && it.contains("muted by you") } })
        drain(bob)
    }

    @Test fun channelChatSendsAndReceivesAndBroadcasts() {
        val bob = other(23003, "Bob")
        val s = open(23003)
        Host.click("Chat")
        (Host.find("Channel message") as android.widget.EditText).setText("Hello from the app")
        Host.click("Send")
        // drain(bob) grows across calls, so each poll of until re-checks the whole history.
        assertTrue(Host.until { drain(bob).any { it.szMessage == "Hello from the app" && it.nMsgType == TextMsgType.MSGTYPE_CHANNEL } })
        send(bob, TextMsgType.MSGTYPE_CHANNEL, 0, "Hi from Bob")
        assertTrue(Host.until { shows("Bob: Hi from Bob") })
        (Host.find("Channel message") as android.widget.EditText).setText("To everyone")
        Host.click("Broadcast")
        assertTrue(Host.until { drain(bob).any { it.szMessage == "To everyone" && it.nMsgType == TextMsgType.MSGTYPE_BROADCAST } })
        assertTrue(s.chat.isNotEmpty())
        Host.screenshot("main_chat")
    }

    @Test fun privateChatOpensFromTheConversationList() {
        val bob = other(23004, "Bob")
        val s = open(23004)
        Host.click("Chat")
        send(bob, TextMsgType.MSGTYPE_USER, s.myId, "Psst")
        assertTrue(Host.until { shows("Private chats, 1 unread") })
        Host.click("Private chats, 1 unread")
        // The row's unread count and preview both come from the single Psst message.
        Host.click("Bob, 1 unread: Psst")
        assertTrue(Host.until { Host.top is ChatActivity })
    }

    @Test fun talkButtonAndVoiceActivation() {
        tone()
        val bob = other(23005, "Bob")
        val s = open(23005)
        // Bob subscribes to the app's voice audio blocks so they can be counted later.
        bob.enableAudioBlockEvent(s.myId, StreamType.STREAMTYPE_VOICE, null, true)
        Host.click("Talk")
        assertTrue(svc().isTransmitting(s))
        assertTrue(Host.until { talking(bob, s.myId) })
        // The devices present when the mic starts are no change, so its one stream goes on.
        Host.idle(1000)
        // Drains every queued block; their stream ids must form a single set, so a restarted mic
        // stream would show up as a second id.
        assertEquals(1, generateSequence { bob.acquireUserAudioBlock(StreamType.STREAMTYPE_VOICE, s.myId) }.map { it.nStreamID }.toSet().size)
        Host.click("Stop talking")
        assertTrue(Host.until { !talking(bob, s.myId) })
        Host.click("Voice activation off")
        assertTrue(svc().isVox(s))
        // Once vox is on, the button's text switches to its on form.
        assertTrue(Host.until { shows("Voice activation on") })
    }

    @Test fun filesUploadDownloadAndDeleteWithDoneFeedback() {
        val s = open(23006)
        val src = File(app.cacheDir, "picked").apply { mkdirs() }.resolve("hello.txt").apply { writeText("hello files") }
        Host.click("Files")
        assertTrue(shows("No files in this channel."))
        Host.click("Upload")
        pickerResult(ActivityResultContracts.OpenDocument().createIntent(app, arrayOf("*/*")), Intent().setData(Uri.fromFile(src)))
        assertTrue(Host.until { shows("hello.txt, ") && lines(s).contains("Uploaded hello.txt.") })
        assertEquals(listOf("hello.txt"), s.myFiles().map { it.szFileName })
        // Reads the private SoundPool to confirm that the file-update sound was played.
        assertTrue(shadowOf(Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(svc().sounds) as SoundPool)
            .wasResourcePlayed(R.raw.fileupdate))
        Host.screenshot("main_files")
        Host.click("hello.txt, ")
        Host.click("Download")
        val out = File(svc().downloadsDir(), "hello.txt")
        assertTrue(Host.until { out.isFile && out.readText() == "hello files" && lines(s).contains("Downloaded hello.txt.") })
        Host.click("hello.txt, ")
        // Two taps: the second hits the next view showing Delete, which confirms the action.
        Host.click("Delete"); Host.click("Delete")
        assertTrue(Host.until { s.myFiles().isEmpty() && shows("No files in this channel.") })
    }

    @Test fun playlistPlaysPausesSkipsAndStops() {
        val bob = other(23007, "Bob")
        val s = open(23007)
        val a = Uri.fromFile(wav("a.wav", 6)); val b = Uri.fromFile(wav("b.wav", 6))
        Host.click("Stream")
        Host.click("Add files")
        // Two documents come back: a as the data URI, and a ClipData holding a and then b.
        val picked = Intent().setData(a).apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        // The created intent must match the screen's request, including the same MIME list, for
        // receiveResult to deliver it.
        pickerResult(ActivityResultContracts.OpenMultipleDocuments().createIntent(app, arrayOf("audio/*", "video/*", "application/ogg")), picked)
        val m = svc().media
        assertEquals(listOf("a.wav", "b.wav"), m.playlist.map { it.title })
        assertTrue(Host.until { m.isStreaming(s) && shows("Playing: a.wav") })
        // The stream volume sets the level that the channel hears.
        m.setVolumePercent(100)
        val loud = mediaLevel(bob, s.myId)
        // 16384 is the sample amplitude of the wav files, heard unchanged at 100%.
        assertEquals(16384, loud)
        m.setVolumePercent(50)
        // Half volume should give 8192, within 3% of 16384, which is about 492.
        assertEquals(loud / 2.0, mediaLevel(bob, s.myId).toDouble(), loud * 0.03)
        Host.screenshot("main_stream")
        Host.click("Pause")
        assertTrue(m.paused && shows("Paused: a.wav"))
        Host.click("Next")
        assertTrue(Host.until { m.index == 1 && shows("Playing: b.wav") })
        Host.click("Stop")
        assertFalse(m.isStreaming())
        // A track that cannot be read ends the stream, and the status no longer says streaming.
        val bad = wav("bad.wav", 0).apply { writeBytes(readBytes().copyOf(36)) }
        m.setItems(listOf(MediaStreamer.Item("bad.wav", Uri.fromFile(bad).toString(), false))); m.play(s)
        // Waits until streaming has stopped and resolving has ended, then idles and drains so Bob
        // has the latest user state before it is read.
        assertTrue(Host.until { !m.isStreaming() && m.resolving == null }); Host.idle(300); drain(bob)
        // Bob's copy of the app user's status mode must have the masked bit clear.
        assertEquals(0, User().also { bob.getUser(s.myId, it) }.nStatusMode and 0x800)
    }

    @Test fun phoneAudioStreamsWithAGrantedConsent() {
        tone(); audioServiceRegistersPolicies()
        val bob = other(23008, "Bob")
        val s = open(23008)
        Host.click("Stream")
        // The consent screen belongs to the system, so the tap's request is taken from the queue here.
        Host.find("Stream phone audio")!!.performClick()
        val asked = shadowOf(app).nextStartedActivity
        // The started intent must target the same component as the app's own consent intent.
        assertEquals(AppAudioStreamer.consentIntent(app).component, asked.component)
        pickerResult(asked, consentGranted())
        assertTrue(Host.until { svc().appAudio.running && shows("Stop phone audio") })
        assertTrue(Host.until { talking(bob, s.myId) })
        // A new start replaces the stream, and the end of the old projection does not stop it.
        assertEquals(null, svc().appAudio.start(s, Activity.RESULT_OK, consentGranted(), emptyList(), "Phone audio"))
        Host.idle(300)
        assertTrue(svc().appAudio.running)
        Host.click("Check phone audio")
        Host.click("Stop phone audio")
        assertFalse(svc().appAudio.running)
    }

    @Test fun recordingLandsInTheRecordingsList() {
        val bob = other(23009, "Bob")
        val s = open(23009)
        Host.click("Stream")
        Host.click("Start recording")
        assertTrue(svc().isRecording(s))
        speak(bob, 1000)
        Host.click("Stop recording")
        assertFalse(svc().isRecording(s))
        // MP3, the default format: frames of 24 ms at 128 kbit/s and 48 kHz (384 bytes), for about 1 s.
        val mp3 = svc().recordingsDir().listFiles()!!.single().readBytes()
        // The bytes 0xFF 0xFB open an MPEG-1 Layer III frame header without CRC.
        assertTrue(mp3[0] == 0xFF.toByte() && mp3[1] == 0xFB.toByte())
        // Integer division counts whole frames; at 24 ms each, 34 to 50 frames fall within 1000 ±
        // 200 ms.
        assertEquals(1000.0, mp3.size / 384 * 24.0, 200.0)
        Host.menu("My recordings")
        assertTrue(Host.top is RecordingsActivity)
        assertTrue(Host.until { Host.texts().any { it.startsWith("Test 23009") && it.contains(".mp3, ") } })
        // A recording that the player cannot read is reported, and the screen stays.
        val rec = svc().recordingsDir().listFiles()!!.single()
        // Makes the player fail to prepare this exact file path with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(rec.absolutePath), java.io.IOException("Prepare failed."))
        Host.click("Test 23009"); Host.click("Play")
        assertEquals("Could not play ${rec.name}.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun sessionMenuOpensItsScreensAndSetsStatusMuteAndDisconnect() {
        val s = open(23010)
        for ((title, cls) in listOf("Online users" to OnlineUsersActivity::class, "User accounts" to AccountsActivity::class,
            "Server properties" to ServerPropsActivity::class, "Server bans" to BansActivity::class,
            "My recordings" to RecordingsActivity::class, "Settings" to SettingsActivity::class)) {
            Host.menu(title)
            // The title is the assert message, so a failure names the menu item.
            assertEquals(title, cls, Host.top::class)
            Host.back()
            assertTrue(Host.top is MainActivity)
        }
        Host.menu("Status")
        Host.click("Away")
        // Infix and binds before ==, so this compares the low 8 bits of the status mode with 1.
        assertTrue(Host.until { (s.me?.nStatusMode ?: 0) and 0xff == 1 })
        Host.menu("Mute speakers")
        assertTrue(s.speakersMuted)
        Host.menu("Disconnect")
        // Disconnect only asks first, so the session is still logged in until the positive button
        // is pressed.
        assertEquals(Session.State.LOGGED_IN, s.state)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        assertEquals(Session.State.DISCONNECTED, s.state)
        assertTrue(shows("Not connected. Choose Connect in the menu."))
    }

    @Test fun bridgePassesAudioBetweenTwoSessions() {
        val bob = other(23011, "Bob")
        val carol = other(23012, "Carol")
        // The first session goes to 23011, where Bob is; open() then adds a second session on
        // 23012, where Carol is, and shows it.
        TTService.connectTo(app, entry(23011), false)
        assertTrue(Host.until { (Host.svc?.activeSession?.myChannelId ?: 0) > 0 })
        val b = open(23012)
        Host.menu("Bridge")
        Host.click("Start a bridge with another server")
        Host.click("Test 23011")
        Host.click("Both ways")
        Host.click("Audio only")
        assertTrue(Host.until { svc().bridge.running })
        var heard = false
        // Up to 10 rounds of 200 ms of speech, stopping once Carol sees the app's user on her
        // server talking.
        repeat(10) { if (!heard) { speak(bob, 200); heard = talking(carol, b.myId) } }
        assertTrue("Carol hears Bob through the bridge", heard)
        Host.menu("Bridge"); Host.click("Save this bridge")
        (Host.find("Name") as EditText).setText("Docks"); Host.click("OK")
        Host.menu("Bridge")
        Host.click("Stop the bridge")
        assertFalse(svc().bridge.running)

        // The saved bridge, started while both servers are connected, reconnects those sessions.
        Host.menu("Bridge"); Host.click("Start saved bridge Docks")
        // A longer 10 s limit, since the saved bridge has to set up its sessions before it runs.
        assertTrue(Host.until(10000) { svc().bridge.running })
        // Exactly two sessions exist once the saved bridge runs.
        assertEquals(2, svc().sessions.size)
        heard = false
        repeat(10) { if (!heard) { speak(bob, 200); heard = talking(carol, b.myId) } }
        assertTrue("Carol hears Bob through the saved bridge", heard)
    }
}
