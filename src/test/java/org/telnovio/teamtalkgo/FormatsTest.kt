package org.telnovio.teamtalkgo

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telnovio.teamtalkgo.data.ServerFormats
import org.telnovio.teamtalkgo.data.ServerStore
import org.telnovio.teamtalkgo.ui.ServerListActivity

/** tt:// links as the server list reads and writes them (.tt files and the public list: ServerListTest). */
@RunWith(RobolectricTestRunner::class)
class FormatsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = Host.finish()

    /**
     * Lists a view and all its descendants depth first, whether shown or not, unlike Host's own
     * walk, which skips hidden views.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun enterLink(text: String) {
        Host.menu("Connect to TT link")
        // The link dialog is the topmost window, so its root is last in roots(); single() fails if
        // that window holds no text field or more than one.
        all(Host.roots().last()).filterIsInstance<EditText>().single().setText(text)
        Host.click("OK")
    }

    @Test fun ttLinkParsesToItsValuesAndASavedServersLinkRoundTrips() {
        Prefs(app).edit { putBoolean("telegram_asked", true); putBoolean("asked_perms", true); putBoolean("check_updates", false) }
        Host.launch(ServerListActivity::class.java)
        // The saved entry holds decoded values: p%26w%3D1 becomes p&w=1, %2FRoom+A%2F becomes
        // /Room A/ with + read as a space, c%3Cd becomes c<d, and encrypted=1 becomes true.
        enterLink("tt://Box.example:10444/?udpport=10445&username=bob&password=p%26w%3D1&channel=%2FRoom+A%2F&chanpasswd=c%3Cd&encrypted=1")
        Host.click("Save")
        val e = ServerStore(app).load().single()
        assertEquals(listOf("Box.example", 10444, 10445, "bob", "p&w=1", "/Room A/", "c<d", true),
            listOf(e.host, e.tcpPort, e.udpPort, e.username, e.password, e.channel, e.channelPassword, e.encrypted))
        Host.click("Box.example"); Host.click("Copy TT link")
        val link = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied link has no port after the host, yet it parses back to an entry equal to the
        // saved one, ports included.
        assertTrue(link, link.startsWith("tt://Box.example?"))
        assertEquals(e, ServerFormats.parseTtUrl(link))
        // Text without the scheme is no link.
        enterLink("Box.example?tcpport=10444")
        assertTrue(Host.texts().contains("That is not a valid TT link."))
    }
}
