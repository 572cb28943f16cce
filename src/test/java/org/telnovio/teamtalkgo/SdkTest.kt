/*
 * Connects several app sessions to a local server on one port and checks two ways a session ends:
 * a login with a wrong password, and a kick sent from another admin session. Each step polls with
 * Host.until, then expects the state to be DISCONNECTED, an error line in the session's chat, and
 * a reconnectAt of 0.
 */
package org.telnovio.teamtalkgo

import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/** A refused login and a kick end the app's session on the in-process stand-in server without reconnecting. */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val svc get() = Host.svc!!

    /**
     * commit writes synchronously, so these values are stored before any connection starts.
     */
    @Before fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_updates", false)
            .putString("tts_mode", "screenreader").commit()
    }

    @After fun tearDown() = Host.finish()

    /**
     * One port is used for both TCP and UDP, and the nickname doubles as the entry's name.
     */
    private fun entry(port: Int, nick: String, user: String = "", pass: String = "") = ServerEntry(name = nick,
        host = "localhost", tcpPort = port, udpPort = port, username = user, password = pass, nickname = nick, monitorMode = "normal")

    /** Connects as the server list does and waits for the session to join the root channel. */
    private fun open(e: ServerEntry): Session {
        TTService.connectTo(app, e, false)
        // Matches the session by entry equality and waits until it is in a channel with an id
        // above 0.
        assertTrue(Host.until { Host.svc?.sessions?.any { it.entry == e && it.myChannelId > 0 } == true })
        return svc.sessions.first { it.entry == e }
    }

    /**
     * True when a user with that nickname is in the same channel as s.
     */
    private fun sees(s: Session, nick: String) = s.users.values.any { it.szNickname == nick && it.nChannelID == s.myChannelId }

    @Test fun aRefusedLoginAndAServerKickEndTheSessionWithoutReconnecting() {
        val ben = open(entry(21102, "Ben", "admin", "admin"))
        TTService.connectTo(app, entry(21102, "Eve", "admin", "wrong"), false)
        // Takes the most recently added session as Eve's.
        val eve = svc.sessions.last()
        assertTrue(Host.until { eve.chat.any { it.text == "Error: Invalid username or password." } })
        assertEquals(Session.State.DISCONNECTED, eve.state)
        assertEquals(0L, eve.reconnectAt)

        // Ann logs in without a username or password.
        val ann = open(entry(21102, "Ann"))
        assertTrue(Host.until { sees(ben, "Ann") })
        ben.cmd(ben.tt.doKickUser(ann.myId, 0))
        // Waits for both sides: Ann's session ends, and Ben no longer sees her in his channel.
        assertTrue(Host.until { ann.state == Session.State.DISCONNECTED && !sees(ben, "Ann") })
        assertTrue(ann.chat.any { it.text == "You were kicked from the server by Ben." })
        assertEquals(0L, ann.reconnectAt)
    }
}
