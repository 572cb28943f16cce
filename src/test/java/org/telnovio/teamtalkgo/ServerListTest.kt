/*
 * Drives the saved and public server list screen with local web data, checking its rows, search,
 * sort, saved-server editing, .tt import and export, copied links, join codes, backup and restore,
 * and exit. Before each test the Web rule copies sample data into a temp folder and serves it on
 * port 443, and freshStart resets preferences and the once-per-run flags of Updater and
 * CrashReport. Tests read the screen by walking the view tree from the window's decor view and act
 * through Host. They wait with Host.until wherever loading or connecting finishes later.
 */
package org.telnovio.teamtalkgo

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.data.ServerFormats
import org.telnovio.teamtalkgo.data.ServerStore
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.Sounds
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.ui.RowAdapter
import org.telnovio.teamtalkgo.ui.ServerListActivity
import web.WebStandIn

/** The web stand-in (stubs/web) serving a copy of its sample data; stubs/web/hosts points the code's names here. */
class Web : ExternalResource() {
    /**
     * The folder the server serves; tests write files here to change what later requests return.
     */
    val dir: File = Files.createTempDirectory("web").toFile()
    private var server: WebStandIn? = null
    /**
     * Copies the sample data with overwrite, then calls WebStandIn.trust(), and only then binds
     * the port.
     */
    public override fun before() { File("stubs/web/data").copyRecursively(dir, true); WebStandIn.trust(); start() }
    public override fun after() { stop(); dir.deleteRecursively() }
    /** Waits while another JVM on this machine holds the port. */
    fun start() {
        // Up to 300 tries 200 ms apart, so about 60 seconds of waiting; only BindException is
        // retried, and any other failure ends the loop at once.
        for (n in 1..300) try { server = WebStandIn.start(dir, 443); return } catch (e: java.net.BindException) { Thread.sleep(200) }
        // A last attempt runs outside the try, so a port that is still held fails the rule with
        // the BindException itself.
        server = WebStandIn.start(dir, 443)
    }
    /**
     * Setting server to null makes a second call do nothing; tests call stop() mid-test so that
     * the next web request fails.
     */
    fun stop() { server?.stop(); server = null }
    /** The reports posted so far, oldest first, headers included. */
    fun reports(): List<String> = File(dir, "reports").listFiles().orEmpty().sortedBy { it.name }.map { it.readText() }
}

/**
 * A fresh install in a new process: no first-run questions, no update check at start unless asked,
 * and the once-per-run state of Updater and CrashReport empty (Robolectric keeps one class loader).
 */
fun freshStart(checkUpdates: Boolean = false) {
    // Marks both first-run prompts as answered so no dialog covers the screen on launch, and
    // stores check_updates as given.
    Prefs(RuntimeEnvironment.getApplication()).edit {
        putBoolean("telegram_asked", true); putBoolean("asked_perms", true); putBoolean("check_updates", checkUpdates)
    }
    // Finds a declared field, private ones included, and makes it accessible; the null receivers
    // below read these as static fields.
    fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    (field(CrashReport::class.java, "sentThisRun").get(null) as MutableSet<*>).clear()
    // Set to false so the next launch may check for updates again.
    field(Updater::class.java, "checkedThisRun").setBoolean(null, false)
}

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    /**
     * Each test instance gets its own Web, so every test starts from a fresh copy of the data.
     */
    @get:Rule val web = Web()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built anew on each access, so reads go through ServerStore.load each time.
     */
    private val store get() = ServerStore(app)

    @Before fun setUp() = freshStart()
    @After fun tearDown() = Host.finish()

    /**
     * Depth-first list of a view and all its descendants, parent before children; a view that is
     * not a ViewGroup contributes only itself.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Requires exactly one ListView on screen, since single() throws otherwise, and returns its
     * RowAdapter row texts in display order.
     */
    private fun rows(a: Activity) = (all(a.window.decorView).filterIsInstance<ListView>().single().adapter as RowAdapter).rows.map { it.text }
    private fun search(a: Activity, q: String) = all(a.window.decorView).filterIsInstance<EditText>().first().setText(q)
    /**
     * The newest root window holds the dialog shown last, and it must contain exactly one
     * EditText.
     */
    private fun typeInDialog(text: String) = all(Host.roots().last()).filterIsInstance<EditText>().single().setText(text)
    /**
     * Finds the label by its text and follows its labelFor id into the top activity; the !! fails
     * the test when the label points to no field.
     */
    private fun field(label: String): EditText = (Host.find(label) as TextView).let { Host.top.findViewById<EditText>(it.labelFor)!! }
    private fun launchList(i: Intent? = null) = Host.launch(ServerListActivity::class.java, i).also {
        // Returns only after the public section header shows, so each test starts with the public
        // list loaded.
        assertTrue("public list loaded", Host.until { rows(it).any { r -> r.startsWith("Public servers") } })
    }
    /** Answers the document picker the screen opened with a file. */
    private fun pickFile(a: Activity, f: File) {
        // The intent the screen started for a result, which is the picker request this answer goes
        // to.
        val req = shadowOf(a).nextStartedActivityForResult
        val uri = Uri.fromFile(f)
        // Both streams are registered so the same helper serves reading (import, restore) and
        // writing (export, backup).
        shadowOf(a.contentResolver).registerOutputStreamSupplier(uri) { f.outputStream() }
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Runs the main looper so the screen handles the result before the caller asserts.
        Host.idle()
    }

    /**
     * Native graphics and a fixed phone size are set because this test takes a screenshot.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w360dp-h720dp")
    fun listShowsSavedConnectedAndPublicServers() {
        store.addOrReplace(ServerEntry(name = "Home", host = "localhost", tcpPort = 10400))
        val a = launchList()
        // Each public row joins the name, the user count and the country when given, and the
        // official flag; Practice room has neither count nor country.
        assertEquals(listOf("My servers (1)", "Home", "Public servers (3)", "Local lobby, 3 users, Denmark, Official",
            "Local music room, 12 users, Germany, Unofficial", "Practice room, Unofficial"), rows(a))
        // A public server connected from its row shows among the connected ones.
        Host.click("Local lobby"); Host.click("Connect"); Host.click("Connect as normal")
        assertTrue(Host.until { Host.svc?.sessions?.firstOrNull()?.state == Session.State.LOGGED_IN })
        Host.back()
        // After Back, two rows sit above the rest: the connected header and the server with its
        // Open action; the rows go into the failure message.
        assertTrue(rows(a).toString(), Host.until { rows(a).take(2) == listOf("Connected servers", "Local lobby, connected. Open") })
        Host.screenshot("server-list")
        // Search by name or host.
        search(a, "127.0.0")
        // drop(2) skips the connected rows; "127.0.0" matches by host, so Home (localhost) falls
        // out and its section shows the empty text with a count of 0.
        assertEquals(listOf("My servers (0)", "No saved servers yet. Choose Add server, or save one from the public list.",
            "Public servers (1)", "Local music room, 12 users, Germany, Unofficial"), rows(a).drop(2))
        // Matching ignores case: "HOME" finds Home, and no public row matches.
        search(a, "HOME")
        assertEquals(listOf("My servers (1)", "Home"), rows(a).drop(2))
        // Clears the query so the sorts below see the full list.
        search(a, "")
        // Sorting orders the public list only.
        Host.click("Sort"); Host.click("Most users")
        // By user count 12 comes before 3, and Practice room, which shows no count, comes last.
        assertEquals(listOf("Local music room", "Local lobby", "Practice room"), rows(a).takeLast(3).map { it.substringBefore(",") })
        Host.click("Sort"); Host.click("Name Z to A")
        // Reverse name order; the saved section keeps its order under either sort.
        assertEquals(listOf("Practice room", "Local music room", "Local lobby"), rows(a).takeLast(3).map { it.substringBefore(",") })
    }

    @Test fun publicListAsksOnlyForTheListingsChosenInSettings() {
        // With unofficial listings off only the official server is asked for, so the count is 1.
        Prefs(app).edit { putBoolean("show_unofficial", false) }
        val a = launchList()
        assertEquals(listOf("Public servers (1)", "Local lobby, 3 users, Denmark, Official"), rows(a).takeLast(2))
        web.stop(); Host.menu("Refresh")
        assertTrue(Host.until { Host.texts().any { it.startsWith("Could not load the public server list") } })
        // A failed refresh shows an error and keeps the rows loaded before.
        assertTrue("the earlier list stays", rows(a).contains("Local lobby, 3 users, Denmark, Official"))
    }

    @Test fun addEditDuplicateAndRemoveASavedServer() {
        val a = launchList()
        Host.click("Add server")
        Host.click("Save")
        // Saving with no address is refused with a toast and stores nothing.
        assertEquals("Enter the server address.", ShadowToast.getTextOfLatestToast())
        // The spaces around the address are trimmed before saving, as the stored host shows.
        field("Domain name or IP address").setText(" box.local ")
        // An empty UDP port is saved as the TCP port, so both are 10444.
        field("TCP port").setText("10444"); field("UDP port").setText("")
        Host.click("When I connect: Ask normal or monitor")
        Host.click("Save")
        val saved = store.load().single()
        // With no name given the host becomes the name; after the click on the connect-mode row
        // the stored monitorMode is "normal".
        assertEquals(listOf("box.local", "box.local", 10444, 10444, "normal"),
            listOf(saved.name, saved.host, saved.tcpPort, saved.udpPort, saved.monitorMode))
        Host.click("box.local"); Host.click("Edit")
        field("Name").setText("Box"); Host.click("Save")
        Host.click("Box"); Host.click("Duplicate")
        // The copy gets " copy" after the name and follows the original.
        assertEquals(listOf("Box", "Box copy"), store.load().map { it.name })
        // The second Remove answers the confirmation.
        Host.click("Box copy"); Host.click("Remove"); Host.click("Remove")
        assertEquals(listOf("Box"), store.load().map { it.name })
        assertEquals(listOf("My servers (1)", "Box"), rows(a).take(2))
        // An entry that is not a server in the saved file loses no other server on the next save.
        File(app.filesDir, "servers.json").apply { writeText(readText().trimEnd().removeSuffix("]") + ", 5]") }
        Host.click("Box"); Host.click("Duplicate")
        // The next save still keeps both servers after reading that element.
        assertEquals(listOf("Box", "Box copy"), store.load().map { it.name })
    }

    @Test fun ttFilesImportAndExport() {
        val tt = File.createTempFile("import", ".tt").apply {
            // The "&" and "<w>" check escaping through the XML writer and reader; C gets TCP port
            // 10500.
            writeText(ServerFormats.toXml(listOf(ServerEntry(name = "A & B", host = "localhost", password = "p<w>"),
                ServerEntry(name = "C", host = "127.0.0.1", tcpPort = 10500))))
        }
        val a = launchList()
        Host.menu("Import from .tt file"); pickFile(a, tt)
        Host.click("Save")
        // The password survives escaping, and C, which had none, loads with "".
        assertEquals(listOf("A & B" to "p<w>", "C" to ""), store.load().map { it.name to it.password })
        val out = File.createTempFile("export", ".tt")
        Host.menu("Export my server list"); pickFile(a, out)
        // Parsing the exported file gives back exactly the stored list.
        assertEquals(store.load(), ServerFormats.parseXml(out.readText()))
        tt.writeText("not a server file"); Host.menu("Import from .tt file"); pickFile(a, tt)
        // The message wraps the format name, so only its start and end are checked.
        assertTrue(Host.texts().any { it.startsWith("This is not a ") && it.endsWith(" .tt file.") })
    }

    @Test fun copiedTtLinkConnectsAndJoinCodeImports() {
        launchList()
        Host.click("Local lobby"); Host.click("Copy TT link")
        // Reads the link that Copy TT link put on the clipboard; the !! fails when there is no
        // clip.
        val link = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        launchList(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        Host.click("Connect"); Host.click("Connect as monitor")
        val s = Host.svc!!.sessions.single()
        // The link carries localhost and TCP port 10333, and choosing monitor sets s.monitor.
        assertEquals(listOf("localhost", 10333, true), listOf(s.entry.host, s.entry.tcpPort, s.monitor))
        assertTrue(Host.until { s.state == Session.State.LOGGED_IN })
        Host.back()
        Host.menu("Enter join code")
        // The spaces around the code are trimmed, so " music2 " still finds the server.
        typeInDialog(" music2 ")
        Host.click("OK")
        assertTrue(Host.until { Host.texts().contains("Local music room") })
        Host.click("Save")
        assertEquals("127.0.0.1:10334", store.load().single().let { "${it.host}:${it.tcpPort}" })
        Host.menu("Enter join code")
        typeInDialog("nope")
        Host.click("OK")
        assertTrue(Host.until { Host.texts().contains("No server found for that code.") })
    }

    @Test fun backupAndRestore() {
        store.addOrReplace(ServerEntry(name = "Home", host = "localhost"))
        Prefs(app).edit { putString("nickname", "Ann") }
        // A four-byte theme sound, so the backup has to carry files from the themes folder.
        File(Sounds.themesDir(app), "Mine/join.wav").apply { parentFile!!.mkdirs(); writeText("RIFF") }
        val a = launchList()
        val zip = File.createTempFile("backup", ".zip")
        Host.menu("Backup settings and servers"); pickFile(a, zip)
        assertEquals("Backup saved.", ShadowToast.getTextOfLatestToast())
        // The zip holds the settings, the servers and each theme file under themes/.
        assertTrue(ZipFile(zip).use { z -> listOf("settings.json", "servers.json", "themes/Mine/join.wav").all { z.getEntry(it) != null } })
        // Wipes all three so that the restore has to bring each one back.
        store.save(emptyList()); Prefs(app).edit { putString("nickname", "Bob") }; Sounds.themesDir(app).deleteRecursively()
        Host.menu("Restore from backup"); pickFile(a, zip)
        Host.click("Restore")
        // The settings count depends on how many preferences exist, so \d+ matches it; one theme
        // file was saved.
        assertTrue(Host.texts().toString(), Host.texts().any { it.matches(Regex("Restored \\d+ settings, your servers and 1 theme sounds.")) })
        assertEquals(listOf("Home"), store.load().map { it.name })
        assertEquals("Ann", Prefs(app).sp.getString("nickname", ""))
        assertEquals("RIFF", File(Sounds.themesDir(app), "Mine/join.wav").readText())
        assertTrue(rows(a).contains("Home"))
    }

    @Test fun exitClosesEverySession() {
        val a = launchList()
        // Two sessions to different servers, started on the service directly rather than from the
        // list.
        TTService.connectTo(a, ServerEntry(name = "One", host = "localhost", tcpPort = 10333), false); Host.idle()
        TTService.connectTo(a, ServerEntry(name = "Two", host = "127.0.0.1", tcpPort = 10334), false); Host.idle()
        val svc = Host.svc!!
        assertTrue(Host.until { svc.sessions.size == 2 && svc.sessions.all { it.state == Session.State.LOGGED_IN } })
        // Snapshot taken first because Exit empties the service's list.
        val sessions = svc.sessions.toList()
        Host.menu("Exit")
        // Exit empties the service's sessions, disconnects each one and finishes the screen.
        assertTrue(svc.sessions.isEmpty())
        assertTrue(sessions.all { it.state == Session.State.DISCONNECTED })
        assertTrue(a.isFinishing)
    }
}
