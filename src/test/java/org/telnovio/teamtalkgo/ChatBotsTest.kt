/*
 * Runs three Robolectric tests that connect sessions through TTService to localhost and drive the
 * chat and bots screens by their visible labels. Helpers build ServerEntry values, wait until a
 * session has joined a channel, serve generated WAV tones from a local HttpServer, and send a bot
 * a command and then find its reply among the new private messages. Assertions read state back
 * from the sessions, the service and BotStore, and mediaLevel measures the bot's audio as another
 * user receives it. The web server is created by the first song call, shared for the rest of that
 * test and stopped in tearDown.
 */
package org.telnovio.teamtalkgo

import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import dk.bearware.Channel
import dk.bearware.ChannelType
import dk.bearware.StreamType
import dk.bearware.TeamTalkBase
import dk.bearware.UserState
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.telnovio.teamtalkgo.data.BotEntry
import org.telnovio.teamtalkgo.data.BotStore
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.tt.BotCommands
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.ui.BotsActivity
import org.telnovio.teamtalkgo.ui.ChatActivity

/** Private chat, the bots screen and bot commands against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatBotsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null until the first song call in a test, so tearDown's stop is skipped for tests that serve
     * no songs.
     */
    private var web: HttpServer? = null

    @Before fun setUp() {
        // commit writes synchronously, so update checks are off and tts_mode is screenreader
        // before any screen or service started by the test reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_updates", false)
            .putString("tts_mode", "screenreader").commit()
    }

    @After fun tearDown() { Host.finish(); web?.stop(0) }

    /**
     * The username also serves as the password, and TCP and UDP share one port; each test passes
     * its own port number.
     */
    private fun entry(port: Int, nick: String, user: String = "") = ServerEntry(name = "Test", host = "localhost",
        tcpPort = port, udpPort = port, username = user, password = user, nickname = nick, monitorMode = "normal")

    /** Connects as the app does and waits until the session is in a channel. */
    private fun connect(e: ServerEntry): Session {
        TTService.connectTo(app, e, false)
        // The session is matched by identity with e, so the entry object passed in must be the one
        // the session keeps. A myChannelId above 0 means the session is in a channel, and a
        // session not found yet counts as 0.
        assertTrue(Host.until { Host.svc?.sessions?.firstOrNull { it.entry === e }?.myChannelId ?: 0 > 0 })
        return Host.svc!!.sessions.first { it.entry === e }
    }

    /**
     * Throws if s has no user with that nickname, so it is called only after a wait has shown the
     * user to s.
     */
    private fun uid(s: Session, nick: String) = s.users.values.first { it.szNickname == nick }.nUserID
    private fun shown(text: String) = Host.until { Host.texts().any { it.contains(text) } }

    /** Serves a WAV file of a tone at a steady level (16384), ms long, at http://127.0.0.1:port/name on this machine. */
    private fun song(name: String, ms: Int): String {
        // Data size for 16-bit mono samples at 8000 Hz, which is 16000 bytes a second; ms 20000
        // gives 320000 bytes.
        val pcm = 8000 * 2 * ms / 1000
        val wav = ByteArrayOutputStream().also { b -> DataOutputStream(b).apply {
            fun le(v: Int, n: Int) = (0 until n).forEach { writeByte(v shr (8 * it)) }
            // Writes a 44-byte RIFF/WAVE header, every number little-endian through le: RIFF size
            // 36 plus the data, a 16-byte fmt chunk for PCM (1) with one channel, 8000 Hz, 16000
            // bytes a second, block align 2 and 16 bits, then the data chunk's length.
            writeBytes("RIFF"); le(36 + pcm, 4); writeBytes("WAVEfmt "); le(16, 4); le(1, 2); le(1, 2)
            le(8000, 4); le(16000, 4); le(2, 2); le(16, 2); writeBytes("data"); le(pcm, 4)
            // Each group of 4 bytes is two little-endian samples: 0 then 0x40 gives +16384, and 0
            // then -0x40 (0xC0) gives -16384. The wave therefore swings between the two, and every
            // sample has magnitude 16384.
            write(ByteArray(pcm) { if (it % 4 == 1) 0x40 else if (it % 4 == 3) -0x40 else 0 })
        } }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back from w.address for the link.
        val w = web ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { web = it; it.start() }
        // Each name gets its own context on the shared server, and HttpServer refuses a path that
        // is already registered, so songs within one test need different names.
        w.createContext("/$name") { x -> x.sendResponseHeaders(200, wav.size.toLong()); x.responseBody.use { it.write(wav) } }
        return "http://127.0.0.1:${w.address.port}/$name"
    }

    /** Sends a command to the bot from session s and waits for the reply that contains want. */
    private fun ask(s: Session, bot: Int, cmd: String, want: String): String {
        // Messages with the bot are counted before sending, so only later ones are searched and an
        // earlier reply that contains want cannot end the wait.
        val n = s.pm(bot).size
        assertTrue(s.sendPrivate(bot, cmd))
        assertTrue("reply to $cmd", Host.until { s.pm(bot).drop(n).any { !it.mine && want in it.text } })
        // Returns the last reply among the new messages, which can be a later one than the reply
        // that matched want.
        return s.pm(bot).drop(n).last { !it.mine }.text
    }

    @Test fun privateChatSendsAnswersTypesAndEncrypts() {
        val alice = connect(entry(40121, "Alice", "admin"))
        val bob = connect(entry(40121, "Bob"))
        assertTrue(Host.until { alice.users.values.any { it.szNickname == "Bob" } })
        // User IDs are per session: b is Bob as Alice sees him and a is Alice as Bob sees her, and
        // each session's pm, typing and unread maps are keyed by these.
        val b = uid(alice, "Bob"); val a = uid(bob, "Alice")
        val chat = Host.launch(ChatActivity::class.java, ChatActivity.intent(app, alice.sid, b))
        assertEquals("Bob", chat.title)
        assertEquals(alice.sid to b, Host.svc!!.chatOpen)

        // Typing reaches the other side; the message arrives, and the answer shows on the screen.
        val input = Host.find("Message") as EditText
        input.setText("Hello Bob")
        // Only text is set and nothing is sent yet; Bob's typingUntil must hold a time in the
        // future for Alice.
        assertTrue(Host.until { (bob.typingUntil[a] ?: 0) > System.currentTimeMillis() })
        Host.click("Send")
        assertTrue(Host.until { bob.pm(a).any { it.text == "Hello Bob" && !it.encrypted } })
        // The input is cleared after a send made from the screen.
        assertEquals("", input.text.toString())
        bob.sendTyping(a, true)
        assertTrue(shown("Bob is typing"))
        bob.sendPrivate(a, "Hi Alice")
        assertTrue(shown("Bob: Hi Alice"))
        // Bob's message must also remove the typing notice that his earlier sendTyping put on the
        // screen.
        assertFalse(Host.texts().any { "is typing" in it })
        assertNull(alice.unread[b])

        // The button turns encryption on; then messages go encrypted both ways.
        assertTrue(shown("Not encrypted"))
        Host.click("Start encryption")
        assertTrue(shown("End-to-end encrypted"))
        assertTrue(alice.e2e.isSecure(b) && bob.e2e.isSecure(a))
        // Once encryption is on, the button is relabelled and disabled.
        assertFalse(Host.find("Encryption is on")!!.isEnabled)
        input.setText("Secret"); Host.click("Send")
        assertTrue(Host.until { bob.pm(a).any { it.text == "Secret" && it.encrypted } })
        bob.sendPrivate(a, "Got it")
        assertTrue(shown("Bob: Got it, encrypted"))
        Host.screenshot("chat")

        // Leaving the screen lets unread messages count again.
        Host.back()
        // With the screen closed chatOpen is null, so Bob's next message is counted in
        // alice.unread, which stayed null while the chat was showing.
        assertNull(Host.svc!!.chatOpen)
        bob.sendPrivate(a, "Later")
        assertTrue(Host.until { alice.unread[b] == 1 })
    }

    @Test fun botAddedFromTheScreenStartsAnswersPlaysAndStops() {
        val alice = connect(entry(40122, "Alice", "admin"))
        // Creates the music channel under channel 1, giving the bot's /music/ path a target before
        // the bot is added.
        alice.tt.doMakeChannel(Channel().apply { nParentID = 1; szName = "music"; uChannelType = ChannelType.CHANNEL_PERMANENT })
        Host.launch(BotsActivity::class.java)
        assertTrue(shown("No bots yet"))

        // Add through the edit form.
        Host.click("Add bot")
        // Finds the EditText through the labelFor id of the TextView that carries the label, so
        // each field is found by the label paired with it.
        fun type(label: String, v: String) =
            Host.top.findViewById<EditText>((Host.find(label) as TextView).labelFor)!!.setText(v)
        type("Bot name", "DJ"); type("Host (address)", "localhost"); type("TCP port", "40122")
        type("UDP port", "40122"); type("Channel the bot stays in", "/music/")
        Host.click("Save bot")
        // Reads BotStore directly to check that the form saved exactly one bot, named DJ.
        assertEquals(listOf("DJ"), BotStore(app).load().map { it.name })
        assertTrue(shown("DJ: Stopped, server localhost, starts with the app"))

        // Start: the bot joins its channel and says so on the screen.
        Host.click("DJ: Stopped"); Host.click("Start")
        assertTrue(shown("DJ: Ready, waiting for commands"))
        // Gets the channel ID from the path, then waits until Alice sees DJ in that channel.
        val music = alice.tt.getChannelIDFromPath("/music/")
        assertTrue(Host.until { alice.users.values.any { it.szNickname == "DJ" && it.nChannelID == music } })
        val dj = uid(alice, "DJ")

        // "h" answers the help text; an edit of the running bot stays when the bot saves its entry.
        assertEquals(BotCommands.help("DJ", false), ask(alice, dj, "h", "PM these commands"))
        // The admins are edited while the bot runs. The v 33 command then has the bot save its
        // entry, and the check after it shows that the saved entry kept Ines and Zed.
        Host.click("DJ: Ready"); Host.click("Edit"); type("Admins", "Ines, Zed"); Host.click("Save bot")
        ask(alice, dj, "v 33", "Volume 33.")
        assertEquals(listOf("Ines", "Zed"), BotStore(app).load().single().admins)

        // Play a link from the screen; another one added to the queue comes next.
        fun fromScreen(item: String, link: String) {
            Host.click("DJ:"); Host.click(item)
            (Host.find("Link or words to search") as EditText).setText(link); Host.click("OK")
        }
        // Each tone lasts 20 seconds, so the first is still playing when the queue is listed.
        val url = song("song.wav", 20000); val next = song("next.wav", 20000)
        fromScreen("Play", url)
        assertTrue(shown("DJ: Playing: $url"))
        // The bot's user state must show that it is streaming a media file.
        assertTrue(Host.until { (alice.users[dj]!!.uUserState and UserState.USERSTATE_MEDIAFILE_AUDIO) != 0 })
        fromScreen("Add to the queue", next)
        assertEquals("Queue, 2 songs:\n1. $url (now)\n2. $next", ask(alice, dj, "ql", "Queue"))
        Host.screenshot("bots")

        // Start with the app off, then stop: the bot leaves the server.
        Host.click("DJ:"); Host.click("Start with the app: on")
        // The item read "on" before the click, and the stored flag is false after it.
        assertFalse(BotStore(app).load().single().autoStart)
        Host.click("DJ:"); Host.click("Stop")
        assertTrue(shown("DJ: Stopped, server localhost"))
        assertTrue(Host.svc!!.bots.isEmpty())
        assertTrue(Host.until { alice.users.values.none { it.szNickname == "DJ" } })

        // Edit opens the form for this bot; delete asks first.
        Host.click("DJ: Stopped"); Host.click("Edit")
        assertEquals("Edit bot", Host.top.title.toString()); Host.back()
        // The first Delete is the menu item and the second confirms the question.
        Host.click("DJ: Stopped"); Host.click("Delete"); Host.click("Delete")
        assertTrue(BotStore(app).load().isEmpty())
        assertTrue(shown("No bots yet"))
    }

    @Test fun botCommandsQueueVolumeFavouritesAndAdminRights() {
        val alice = connect(entry(40123, "Alice", "admin"))
        val bob = connect(entry(40123, "Bob"))
        // Bob is the only admin, listed by nickname. With autoStart false the bot runs only
        // because startBot is called here.
        val e = BotEntry(name = "DJ", server = entry(40123, "DJ"), admins = mutableListOf("Bob"), autoStart = false)
        BotStore(app).addOrReplace(e)
        Host.svc!!.startBot(e)
        assertTrue(Host.until { Host.svc!!.bots.single().statusLine() == "Ready, waiting for commands" })
        assertTrue(Host.until { alice.users.values.any { it.szNickname == "DJ" } && bob.users.values.any { it.szNickname == "DJ" } })
        val dj = uid(alice, "DJ")
        val one = song("one.wav", 30000); val two = song("two.wav", 30000)

        // n is sent while nothing is queued, so the empty-queue reply is checked first.
        ask(alice, dj, "n", "Nothing is in the queue.")
        ask(alice, dj, "u $one", "Playing the link.")
        ask(alice, dj, "qa $two", "Added to the queue.")
        assertEquals("Queue, 2 songs:\n1. $one (now)\n2. $two", ask(alice, dj, "ql", "Queue"))
        ask(alice, dj, "n", "Next: $two.")
        // 150 is capped: the reply and the stored volume are both 100.
        ask(alice, dj, "v 150", "Volume 100.")
        assertEquals(100, BotStore(app).get(e.id)!!.volume)
        val now = ask(alice, dj, "now", "playing")
        assertTrue(now, now.startsWith("Now playing: $two, ") && now.endsWith("Item 2 of 2. Volume 100. Repeat off."))
        val loud = mediaLevel(alice.tt, dj)
        // At volume 100 the loudest sample heard equals the tone's level, 16384.
        assertEquals(16384, loud)
        ask(alice, dj, "v 20", "Volume 20.")
        // At volume 20 the peak must be 16384 × 0.2 = 3276.8 within 491.52, that is between about
        // 2785 and 3768.
        assertEquals(loud * 0.2, mediaLevel(alice.tt, dj).toDouble(), loud * 0.03)
        ask(alice, dj, "f add", "Saved: $two.")
        assertEquals(listOf(two), BotStore(app).get(e.id)!!.favorites.map { it.url })
        assertEquals("Saved songs, 1:\n1. $two\nSend f and a number to play one, or f del and a number to remove it.",
            ask(alice, dj, "f", "Saved songs"))
        ask(alice, dj, "s", "Stopped.")
        // After s, now reports the last song, two, because n had moved playback to it.
        assertEquals("Stopped. Last: $two.", ask(alice, dj, "now", "Last"))

        // Admin commands: refused for a user not on the list, done for an admin (by nickname).
        ask(alice, dj, "cn Robot", "That command is for the bot's admins only.")
        assertEquals("DJ", alice.users[dj]!!.szNickname)
        // Bob asks from his own session, so the bot's ID is taken from Bob's user list.
        ask(bob, uid(bob, "DJ"), "cn Robot", "Name changed to Robot.")
        assertTrue(Host.until { alice.users[dj]!!.szNickname == "Robot" })
        // The new name is written to the stored entry as well as shown on the server.
        assertEquals("Robot", BotStore(app).get(e.id)!!.name)
        // Help sent to an admin ends with the admin commands rs and q.
        assertTrue(ask(bob, uid(bob, "Robot"), "h", "Admin only").endsWith("rs: restart the bot. q: stop the bot."))
        ask(bob, uid(bob, "Robot"), "q", "Goodbye")
        // q makes the bot leave, and it is removed from the service's bots list.
        assertTrue(Host.until { Host.svc!!.bots.isEmpty() })
    }
}

/** The loudest sample of the media blocks from uid that reach viewer in 300 ms, after the older ones. */
fun mediaLevel(viewer: TeamTalkBase, uid: Int): Int {
    // Turns on media-file audio blocks from uid, then after 200 ms throws away every block already
    // queued, so only the audio received in the next 300 ms is measured.
    viewer.enableAudioBlockEvent(uid, StreamType.STREAMTYPE_MEDIAFILE_AUDIO, null, true)
    Host.idle(200)
    while (viewer.acquireUserAudioBlock(StreamType.STREAMTYPE_MEDIAFILE_AUDIO, uid) != null) {}
    Host.idle(300)
    // Reads blocks until acquireUserAudioBlock returns null. Each byte pair is one little-endian
    // 16-bit sample, made signed by toShort before abs, so 0x00 then 0xC0 gives -16384 and then
    // 16384. With no blocks the result is 0.
    return generateSequence { viewer.acquireUserAudioBlock(StreamType.STREAMTYPE_MEDIAFILE_AUDIO, uid) }
        .flatMap { b -> (0 until b.lpRawAudio.size / 2).map { abs(((b.lpRawAudio[it * 2 + 1].toInt() shl 8) or (b.lpRawAudio[it * 2].toInt() and 0xff)).toShort().toInt()) } }
        .maxOrNull() ?: 0
}
