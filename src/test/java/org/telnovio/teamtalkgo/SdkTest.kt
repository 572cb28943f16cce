package org.telnovio.teamtalkgo

import android.net.Uri
import androidx.preference.PreferenceManager
import dk.bearware.AudioFormat
import dk.bearware.StreamType
import dk.bearware.UserState
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.tt.LineKind
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/** Two of the app's sessions meeting on the in-process stand-in server (one port per test). */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val svc get() = Host.svc!!

    @Before fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_updates", false)
            .putString("tts_mode", "screenreader").commit()
    }

    @After fun tearDown() { Host.finish(); ShadowAudioRecord.clearSource() }

    private fun entry(port: Int, nick: String, user: String = "", pass: String = "") = ServerEntry(name = nick,
        host = "localhost", tcpPort = port, udpPort = port, username = user, password = pass, nickname = nick, monitorMode = "normal")

    /** Connects as the server list does and waits for the session to join the root channel. */
    private fun open(e: ServerEntry): Session {
        TTService.connectTo(app, e, false)
        assertTrue(Host.until { Host.svc?.sessions?.any { it.entry == e && it.myChannelId > 0 } == true })
        return svc.sessions.first { it.entry == e }
    }

    private fun sees(s: Session, nick: String) = s.users.values.any { it.szNickname == nick && it.nChannelID == s.myChannelId }
    private fun talking(viewer: Session, uid: Int) = (viewer.users[uid]?.uUserState ?: 0) and UserState.USERSTATE_VOICE != 0

    @Test fun twoSessionsMeetChatTalkAndShareAFile() {
        val ann = open(entry(21101, "Ann"))
        val ben = open(entry(21101, "Ben", "admin", "admin"))
        assertTrue(Host.until { sees(ann, "Ben") && sees(ben, "Ann") })

        assertTrue(ann.sendChannel("Hello channel"))
        assertTrue(Host.until { ben.chat.any { it.kind == LineKind.CHANNEL && it.text == "Hello channel" && it.fromId == ann.myId } })
        assertTrue(ben.sendPrivate(ann.myId, "Hello Ann"))
        assertTrue(Host.until { ann.pm(ben.myId).any { !it.mine && it.text == "Hello Ann" } })

        // Ann's microphone (a tone, 20 ms per read) reaches Ben: he sees her talk and gets her blocks.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20); for (i in 0 until n) a[off + i] = if (i % 40 < 20) 8000 else -8000; return n
            }
        })
        ben.tt.enableAudioBlockEvent(ann.myId, StreamType.STREAMTYPE_VOICE, AudioFormat(2, 48000, 2), true)
        svc.setTx(ann, true)
        assertTrue(Host.until { talking(ben, ann.myId) })
        assertTrue(Host.until {
            val b = ben.tt.acquireUserAudioBlock(StreamType.STREAMTYPE_VOICE, ann.myId)
            b != null && b.nSampleRate == 48000 && b.nSamples == 960 && b.lpRawAudio.any { it != 0.toByte() }
        })
        svc.setTx(ann, false)
        assertTrue(Host.until { !talking(ben, ann.myId) })

        // A file Ann uploads shows in Ben's channel files and downloads with the same bytes.
        val bytes = Random(7).nextBytes(150_000)
        val picked = File(app.cacheDir, "notes.bin").apply { writeBytes(bytes) }
        svc.upload(ann, Uri.fromFile(picked), "notes.bin")
        assertTrue(Host.until { ben.myFiles().any { it.szFileName == "notes.bin" } })
        val remote = ben.myFiles().first { it.szFileName == "notes.bin" }
        assertEquals(bytes.size.toLong(), remote.nFileSize)
        svc.download(ben, remote)
        assertTrue(Host.until { ben.chat.any { it.text == "Downloaded notes.bin." } })
        assertArrayEquals(bytes, File(svc.downloadsDir(), "notes.bin").readBytes())
    }

    @Test fun aRefusedLoginAndAServerKickEndTheSessionWithoutReconnecting() {
        val ben = open(entry(21102, "Ben", "admin", "admin"))
        TTService.connectTo(app, entry(21102, "Eve", "admin", "wrong"), false)
        val eve = svc.sessions.last()
        assertTrue(Host.until { eve.chat.any { it.text == "Error: Invalid username or password." } })
        assertEquals(Session.State.DISCONNECTED, eve.state)
        assertEquals(0L, eve.reconnectAt)

        val ann = open(entry(21102, "Ann"))
        assertTrue(Host.until { sees(ben, "Ann") })
        ben.cmd(ben.tt.doKickUser(ann.myId, 0))
        assertTrue(Host.until { ann.state == Session.State.DISCONNECTED && !sees(ben, "Ann") })
        assertTrue(ann.chat.any { it.text == "You were kicked from the server by Ben." })
        assertEquals(0L, ann.reconnectAt)
    }
}
