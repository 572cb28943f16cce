/*
 * Opens SettingsActivity pages by clicking row titles, changes switches, lists and sliders, then
 * reads the results through Prefs. Sliders are set directly on their SeekBarPreference. For the
 * live settings a session runs with a square-wave microphone from ShadowAudioRecord, and a second
 * client, bob, measures the peak of the voice he receives and reads the status message.
 */
package org.telnovio.teamtalkgo

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import dk.bearware.StreamType
import dk.bearware.TTMessage
import dk.bearware.TeamTalk5Pro
import dk.bearware.TeamTalkBase
import dk.bearware.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.ui.SettingsActivity

/** Settings pages store their values and the live ones reach the running session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created only in the live test; closed in tearDown if set.
     */
    private var bob: TeamTalkBase? = null

    @After fun tearDown() { bob?.closeTeamTalk(); Host.finish(); ShadowAudioRecord.clearSource() }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Looks up the key on the fragment added last, which is the page now open; the !! fails on an
     * unknown key.
     */
    private fun <T : Preference> pref(key: String): T =
        ((Host.top as AppCompatActivity).supportFragmentManager.fragments.last() as PreferenceFragmentCompat).findPreference<T>(key)!!
    /**
     * Sets the value without dragging, then idles so the change listeners run.
     */
    private fun slide(key: String, v: Int) { pref<SeekBarPreference>(key).value = v; Host.idle() }

    @Test fun tabBarKeepsItsPlaceAfterTheDisplayPageOpens() {
        Host.launch(SettingsActivity::class.java)
        Host.click("Display")
        // The page stores its default, which is the place the tab bar has until then.
        assertTrue(Prefs(app).tabsOnTop)
        // The default is written as the string "true", not as a boolean.
        assertEquals("true", Prefs(app).sp.getString("tabs_on_top", null))
    }

    @Test fun newRowsStoreTheirValuesAndTheMicFollowsThem() {
        Host.launch(SettingsActivity::class.java)
        val p = Prefs(app)
        Host.click("Microphone")
        Host.click("Echo cancellation"); Host.click("Automatic gain control"); Host.click("Hear myself")
        Host.click("Microphone mode"); Host.click("Voice isolation")
        slide("mic_pct", 25); slide("vox_level", 30)
        Host.click("Microphone to use"); Host.click("Bluetooth headset microphone")
        // mic_pct maps to micGain: 25 gives 50 and 75 gives 200, while vox_level is stored as set.
        assertEquals(listOf(true, false, false, false, true, 50, 30, true),
            listOf(p.voiceIsolation, p.noiseSuppression, p.echoCancel, p.agc, p.hearMyself, p.micGain, p.voxLevel, p.wantBtMic))
        // Choosing Wide turns voice isolation off.
        Host.click("Microphone mode"); Host.click("Wide (no processing)")
        slide("mic_pct", 75)
        assertEquals(listOf(false, 200), listOf(p.voiceIsolation, p.micGain))
        Host.back(); Host.click("Phone audio stream")
        Host.click("Hear my own stream")
        Host.back(); Host.click("Speakers")
        slide("media_volume", 40)
        // One click on Hear my own stream leaves it false.
        assertEquals(listOf(false, 40), listOf(p.hearMyStream, p.mediaVolume))
    }

    /**
     * Polls with a zero timeout, sleeps 5 ms when the queue is empty and fails after 5 seconds.
     */
    private fun await(t: TeamTalkBase, ev: Int) {
        val m = TTMessage(); val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) { if (t.getMessage(m, 0)) { if (m.nClientEvent == ev) return } else Thread.sleep(5) }
        error("no event $ev")
    }

    /** The loudest sample of the last voice block bob received from uid. */
    private fun heard(uid: Int): Int {
        // Drains every queued block and keeps the last one; -1 when none has come.
        val b = generateSequence { bob!!.acquireUserAudioBlock(StreamType.STREAMTYPE_VOICE, uid) }.lastOrNull() ?: return -1
        // Joins little-endian byte pairs into signed 16-bit samples, low byte masked and high byte
        // sign-extended by shl 8; bytes 0x40, 0x1F give 0x1F40 = 8000.
        return (0 until b.lpRawAudio.size / 2).maxOf { Math.abs((b.lpRawAudio[2 * it].toInt() and 0xff) or (b.lpRawAudio[2 * it + 1].toInt() shl 8)) }
    }

    @Test fun liveSettingsReachTheRunningSession() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // The same square wave of ±8000 as in ServiceTest.
                Thread.sleep(20); for (i in 0 until n) a[off + i] = if (i % 40 < 20) 8000 else -8000; return n
            }
        })
        TTService.connectTo(app, ServerEntry(name = "Local", host = "localhost", tcpPort = 21101, udpPort = 21101, monitorMode = "normal"), false)
        assertTrue(Host.until { Host.svc?.activeSession?.myChannelId ?: 0 > 0 })
        val s = Host.svc!!.activeSession!!
        val t = TeamTalk5Pro().also { bob = it }
        t.connect("localhost", 21101, 21101, 0, 0, false); await(t, 10)
        t.doLoginEx("Bob", "admin", "admin", "test"); await(t, 220)
        t.doJoinChannelByID(s.myChannelId, ""); await(t, 220)
        // Bob gets the session's voice as audio blocks, which heard() reads.
        t.enableAudioBlockEvent(s.myId, StreamType.STREAMTYPE_VOICE, null, true)
        Host.svc!!.setTx(s, true)
        // At the starting gain Bob hears the peak as sent, 8000.
        assertTrue(Host.until { heard(s.myId) == 8000 })
        Host.launch(SettingsActivity::class.java)
        Host.click("Microphone")
        slide("mic_pct", 75)
        // Moving mic_pct to 75 doubles the peak to 16000 on the running session.
        assertTrue(Host.until { heard(s.myId) == 16000 })
        Host.back(); Host.click("Profile"); Host.click("Status message")
        all(Host.roots().last()).filterIsInstance<EditText>().single().setText("Back soon")
        Host.click("OK")
        // The new status message reaches the server, where Bob reads it.
        assertTrue(Host.until { User().also { t.getUser(s.myId, it) }.szStatusMsg == "Back soon" })
    }
}
