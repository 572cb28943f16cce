/*
 * Builds the app's home screen in code and keeps one list view in step with three sources: live
 * sessions from the connection service, servers saved in the local store, and a public list
 * fetched on a background thread. refresh() rebuilds every row from those sources whenever the
 * search text, sort, service state or session state changes. Tapping a row opens the session or a
 * menu of actions for that server. Links and files that arrive through intents, pickers or the
 * options menu all lead to askImport or importTt, which can save servers or connect to them.
 */
package org.telnovio.teamtalkgo.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlin.concurrent.thread
import org.telnovio.teamtalkgo.Backup
import org.telnovio.teamtalkgo.CrashReport
import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.Updater
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.data.ServerFormats
import org.telnovio.teamtalkgo.data.ServerStore
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/**
 * The home screen: connected servers at the top, then my saved servers, then
 * the public list. Search, sort, add, import, export, access to each server's options.
 */
class ServerListActivity : BaseActivity() {
    override val showBack = false

    private lateinit var store: ServerStore
    private lateinit var search: EditText
    private lateinit var status: TextView
    private lateinit var list: ListView
    /**
     * Created on first use, after the activity exists; the list view and every refresh share this
     * one instance.
     */
    private val adapter by lazy { RowAdapter(this) }
    /**
     * Holds the last successful fetch; a failed fetch leaves the earlier list in place.
     */
    private var publicServers: List<ServerEntry> = emptyList()
    /**
     * One of the keys offered in chooseSort; any unknown value keeps the fetched order.
     */
    private var sort = "default"
    /**
     * Set while a fetch is running so that a second Refresh does not start a parallel download.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "TeamTalk Go"
        store = ServerStore(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), 0) }
        // A polite live region makes screen readers announce loading and count messages without
        // the user moving focus.
        status = TextView(this).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp() - 1f); setPadding(dp(4), dp(4), dp(4), dp(4)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        search = EditText(this).apply {
            hint = "Search servers by name"; inputType = InputType.TYPE_CLASS_TEXT; setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp()); minHeight = dp(56)
            addTextChangedListener(object : TextWatcher {
                // Every edit rebuilds the whole list, so filtering follows each keystroke.
                override fun afterTextChanged(s: Editable?) = refresh()
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            })
        }
        val topRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val addBtn = bigButton("Add server", R.drawable.ic_add).apply { setOnClickListener { startActivity(Intent(this@ServerListActivity, ServerEditActivity::class.java)) } }
        val botsBtn = bigButton("Music bots", 0).apply { setOnClickListener { startActivity(Intent(this@ServerListActivity, BotsActivity::class.java)) } }
        val sortBtn = bigButton("Sort", 0).apply { setOnClickListener { chooseSort() } }
        // Both buttons have weight 1 and zero width, so they split the row evenly; the bots button
        // gets its own full-width row below.
        topRow.addView(addBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        topRow.addView(sortBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        list = ListView(this).apply { adapter = this@ServerListActivity.adapter; dividerHeight = dp(1) }
        // pos indexes the rows built by the last refresh; heading and placeholder rows carry no
        // tag, so onRow ignores them.
        list.setOnItemClickListener { _, _, pos, _ -> onRow(adapter.rows[pos]) }

        root.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(topRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(botsBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        root.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 lets the list take all the space left under the fixed
        // controls.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        applyInsets(root)

        // The permission request comes before the network fetch and before any incoming link is
        // handled.
        firstRun()
        loadPublic()
        // A tt link or file that launched the activity is acted on at once.
        handleIntent(intent)
        if (prefs.checkUpdates) Updater.checkQuietly(this)
        // Runs only on a fresh launch, not when the activity is recreated, so these prompts are
        // not shown again after a rotation.
        if (savedInstanceState == null) {
            // Ask once whether the user wants to join the Telegram group for reports and suggestions.
            TelegramGroup.askOnce(this, prefs.sp)
            // Show a saved crash report from an earlier run, if there is one.
            Thread {
                // The check runs off the UI thread; the isFinishing test keeps a dialog from being
                // shown on a closing activity.
                val report = CrashReport.check(applicationContext)
                if (report != null) runOnUiThread { if (!isFinishing) info(this, "Report saved", report) }
            }.start()
        }
    }

    /**
     * A link delivered to an already running instance goes through the same path as one that
     * launched it.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }
    /**
     * Returning from the edit screen or elsewhere reloads saved servers, so changes show up
     * without further calls.
     */
    override fun onResume() { super.onResume(); refresh() }
    override fun onServiceReady(svc: TTService) = refresh()
    override fun onChanged(s: Session?) = refresh()

    private fun firstRun() {
        val missing = mutableListOf<String>()
        // Collects only permissions not yet granted; ones that don't exist on the running SDK
        // level are never checked.
        fun need(p: String) { if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p) }
        need(Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) need(Manifest.permission.POST_NOTIFICATIONS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) need(Manifest.permission.BLUETOOTH_CONNECT)
        need(Manifest.permission.READ_PHONE_STATE)
        // Local network access is a runtime permission from SDK 37 on.
        if (Build.VERSION.SDK_INT >= 37) need("android.permission.ACCESS_LOCAL_NETWORK")
        // The flag is written before the request starts, so the user is asked at most once, even
        // if they deny; permissions still missing later are not requested again from here.
        if (missing.isNotEmpty() && !prefs.sp.getBoolean("asked_perms", false)) {
            prefs.edit { putBoolean("asked_perms", true) }
            askPerms.launch(missing.toTypedArray())
        }
    }

    private fun loadPublic() {
        if (loading) return
        loading = true
        status.text = "Loading the public server list."
        // The preferences are read on the UI thread and captured before the worker thread starts.
        val inclOfficial = prefs.showOfficial
        val inclUser = prefs.showUnofficial
        thread {
            // Any exception from the fetch is wrapped rather than thrown, so the UI callback
            // always runs and always clears the loading flag.
            val res = try { Result.success(ServerStore.fetchPublic(inclOfficial, inclUser)) } catch (ex: Exception) { Result.failure(ex) }
            runOnUiThread {
                loading = false
                res.onSuccess { publicServers = it; status.text = "${it.size} public servers." }
                if (res.isFailure) status.text = "Could not load the public server list. Check the internet and choose Refresh."
                // Called on both success and failure, so the status line and rows always reflect
                // the outcome.
                refresh()
            }
        }
    }

    private fun refresh() {
        if (!::list.isInitialized) return // nothing to show until the views exist
        // The query is trimmed and lowercased; an empty query matches everything, otherwise it is
        // a substring test against name or host, so "10333" can match a host that contains that
        // text.
        val q = search.text.toString().trim().lowercase(Locale.getDefault())
        fun match(s: ServerEntry) = q.isEmpty() || s.name.lowercase().contains(q) || s.host.lowercase().contains(q)
        val rows = mutableListOf<Row>()

        // Connected servers first
        val service = svc ?: TTService.instance
        val connected = service?.sessions ?: emptyList()
        if (connected.isNotEmpty()) {
            rows.add(Row("Connected servers", desc = "Connected servers, heading", heading = true))
            for (s in connected) {
                // A disconnected session with a reconnect time above 0 shows as reconnecting;
                // every state other than logged in or disconnected is shown as connecting.
                val state = when (s.state) { Session.State.LOGGED_IN -> "connected"; Session.State.DISCONNECTED -> if (s.reconnectAt > 0) "reconnecting" else "disconnected"; else -> "connecting" }
                rows.add(Row("${s.title}, $state. Open", R.drawable.ic_server, androidx.appcompat.R.attr.colorPrimary, tag = s))
            }
        }
        // The store is read again on each refresh, so edits made on other screens appear here.
        val mine = store.load().filter(::match)
        rows.add(Row("My servers (${mine.size})", desc = "My servers, ${mine.size}, heading", heading = true))
        // A placeholder row with no tag keeps the section from looking empty and does nothing when
        // tapped.
        if (mine.isEmpty()) rows.add(Row("No saved servers yet. Choose Add server, or save one from the public list."))
        mine.forEach { rows.add(row(it)) }
        // Sorting applies only to the public list; saved servers keep the order the store returns.
        val pub = sorted(publicServers.filter(::match))
        // Unlike the My servers heading, the public heading is left out when nothing matches or
        // nothing has loaded.
        if (pub.isNotEmpty()) {
            rows.add(Row("Public servers (${pub.size})", desc = "Public servers, ${pub.size}, heading", heading = true))
            pub.forEach { rows.add(row(it)) }
        }
        adapter.update(rows)
    }

    /**
     * sortedBy is stable, so servers with equal names or user counts keep their fetched order;
     * names are compared in lowercase so case does not split the groups.
     */
    private fun sorted(l: List<ServerEntry>) = when (sort) {
        "name" -> l.sortedBy { it.name.lowercase() }
        "name_desc" -> l.sortedByDescending { it.name.lowercase() }
        "users" -> l.sortedByDescending { it.userCount }
        "users_asc" -> l.sortedBy { it.userCount }
        else -> l
    }

    /**
     * Builds the spoken row text from parts joined by commas, for example "Lobby, 12 users,
     * Germany, Encrypted" for a saved encrypted server with country code DE.
     */
    private fun row(e: ServerEntry): Row {
        val parts = mutableListOf(e.name)
        // A negative user count means no count is shown at all, rather than "-1 users".
        if (e.userCount >= 0) parts.add("${e.userCount} users")
        // Show the full country name instead of the ISO code.
        if (e.country.isNotBlank()) parts.add(
            try { Locale.Builder().setRegion(e.country).build().displayCountry.ifBlank { e.country } }
            catch (ex: Exception) { e.country })
        // Only unsaved public entries show their listing, with its first letter capitalized.
        if (!e.isSaved) parts.add(e.listing.replaceFirstChar { it.uppercase() })
        if (e.encrypted) parts.add("Encrypted")
        // Sessions get the primary color attribute; server rows pass 0 instead.
        return Row(parts.joinToString(", "), if (e.encrypted) R.drawable.ic_lock else R.drawable.ic_server, 0, e)
    }

    private fun chooseSort() {
        // Keys must stay in the same order as the labels, because the chosen index selects the
        // key.
        val keys = listOf("default", "name", "name_desc", "users", "users_asc")
        choose(this, "Sort public servers", listOf("Default order", "Name A to Z", "Name Z to A", "Most users", "Fewest users")) { i ->
            sort = keys[i]; refresh(); say(this, "Sorted")
        }
    }

    private fun onRow(r: Row) {
        when (val t = r.tag) {
            is Session -> { (svc ?: TTService.instance)?.setActive(t); startActivity(Intent(this, MainActivity::class.java)) }
            is ServerEntry -> serverActions(t)
        }
    }

    private fun serverActions(e: ServerEntry) {
        // Each label is paired with its action, so the index returned by choose runs the matching
        // action, and the order of additions is the order of the menu.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items.add("Connect" to { connect(e) })
        if (e.isSaved) {
            // Saved servers can be edited, duplicated and removed.
            items.add("Edit" to { startActivity(Intent(this, ServerEditActivity::class.java).putExtra("server", e.toJson().toString())) })
            items.add("Duplicate" to { store.addOrReplace(e.copy(name = e.name + " copy")); refresh() })
        } else {
            // A public entry is saved as a copy; later changes to the saved copy do not reach
            // publicServers.
            items.add("Save to my servers" to { store.addOrReplace(e.copy()); refresh(); say(this, "Saved") })
        }
        // The server's message of the day.
        if (e.motd.isNotBlank()) items.add("Message of the day" to { info(this, e.name, e.motd) })
        items.add("Copy TT link" to { copy(ServerFormats.toTtUrl(e)) })
        items.add("Share TT link" to { share(ServerFormats.toTtUrl(e)) })
        // The entry to write is stored before the picker opens, because the result callback only
        // receives the chosen location.
        items.add("Export as .tt file" to { pendingExport = listOf(e); exportFile.launch("${safeName(e.name)}.tt") })
        // Removal always asks for confirmation first, and the list is refreshed only after the
        // store changes.
        if (e.isSaved) items.add("Remove" to { confirm(this, "Remove server", "Remove ${e.name} from your servers?", "Remove") { store.remove(e); refresh() } })
        choose(this, e.name, items.map { it.first }) { i -> items[i].second() }
    }

    private fun connect(e: ServerEntry) {
        fun go(entry: ServerEntry, monitor: Boolean) { TTService.connectTo(this, entry, monitor); startActivity(Intent(this, MainActivity::class.java)) }
        // A stored "normal" or "monitor" mode connects directly; any other value asks each time,
        // where index 1 is the monitor choice.
        when (e.monitorMode) {
            "normal" -> go(e, false)
            "monitor" -> go(e, true)
            else -> choose(this, e.name, listOf("Connect as normal", "Connect as monitor")) { i -> go(e, i == 1) }
        }
    }

    // Import / export

    private var pendingExport: List<ServerEntry>? = null
    /**
     * Launchers are registered as fields so registration happens while the activity is being
     * constructed, before it starts, as the result API requires.
     */
    private val importFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { importTt(it) } }
    /**
     * pendingExport is cleared only after a location is chosen; if the picker is cancelled it
     * stays until the next export replaces it.
     */
    private val exportFile = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let { u -> pendingExport?.let { writeText(u, ServerFormats.toXml(it)) }; pendingExport = null }
    }
    // Backup and restore of settings, servers and sound themes.
    private val backupOut = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { say(this, Backup.export(this, it)) }
    }
    /**
     * The user confirms before the restore runs; the text returned by the restore is shown as is
     * and the list is reloaded.
     */
    private val backupIn = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { confirm(this, "Restore backup", "This replaces your settings, servers and sound themes with the ones in the backup.", "Restore") {
            info(this, "Restore", Backup.import(this, it)); refresh()
        } } }
    // After the permission request, the service restarts its call-state listening.
    private val askPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { TTService.instance?.restartCallListening() }

    /**
     * Replaces \ / : * ? " < > and | with underscores, so "A/B" becomes "A_B"; a blank name
     * becomes "server".
     */
    private fun safeName(s: String) = s.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "server" }

    private fun copy(text: String) { (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("TT link", text)); say(this, "Copied") }
    private fun share(text: String) { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share TT link")) }

    private fun writeText(u: Uri, text: String) {
        // Mode "wt" truncates an existing file, so a shorter export leaves no bytes from the old
        // content behind.
        try { contentResolver.openOutputStream(u, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) }; say(this, "Exported") }
        catch (ex: Exception) { info(this, "Export", "Could not save the file: ${ex.message}") }
    }

    private fun handleIntent(i: Intent?) {
        // Intents without data, such as a plain launcher start, are ignored.
        val data = i?.data ?: return
        when {
            // The scheme test ignores case. The activity's intent is replaced with an empty one so
            // that a recreated activity does not import the same link again.
            data.scheme.equals("tt", true) -> { ServerFormats.parseTtUrl(data.toString())?.let { askImport(listOf(it)) }; intent = Intent() }
            data.scheme == "content" || data.scheme == "file" -> { importTt(data); intent = Intent() }
        }
    }

    private fun importTt(u: Uri) {
        try {
            // A null stream ends the import quietly; read and parse errors both land in the catch
            // below.
            val text = contentResolver.openInputStream(u)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return
            val servers = ServerFormats.parseXml(text)
            // An empty result is reported separately from a file that could not be parsed.
            if (servers.isEmpty()) { info(this, "Import", "No servers found in this file."); return }
            askImport(servers)
        } catch (ex: Exception) { info(this, "Import", "This is not a TeamTalk .tt file.") }
    }

    /**
     * Connect uses only the first server, while Save stores every server in the list.
     */
    private fun askImport(l: List<ServerEntry>) {
        val names = l.joinToString(", ") { it.name }
        MaterialAlertDialogBuilder(this)
            .setTitle("TeamTalk server").setMessage(names)
            .setPositiveButton("Connect") { _, _ -> connect(l.first()) }
            .setNeutralButton("Save") { _, _ -> l.forEach { store.addOrReplace(it) }; refresh(); say(this, "Saved") }
            .setNegativeButton("Cancel", null).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids are what onOptionsItemSelected dispatches on; the order argument places id 12
        // before id 11, so Exit stays last.
        menu.add(0, 1, 0, "Refresh").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 1, "Connect to TT link")
        menu.add(0, 3, 2, "Enter join code")
        menu.add(0, 4, 3, "Import from .tt file")
        menu.add(0, 5, 4, "Export my server list")
        menu.add(0, 6, 5, "Settings")
        menu.add(0, 7, 6, "Backup settings and servers")
        menu.add(0, 8, 7, "Restore from backup")
        menu.add(0, 9, 8, "Check for updates")
        menu.add(0, 10, 9, "How to use")
        menu.add(0, 12, 10, "Join the TeamTalk Go Telegram group (reports and suggestions)")
        menu.add(0, 11, 11, "Exit TeamTalk Go")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> loadPublic()
            // The hint shows the expected link form; any text that does not parse gives the same
            // invalid-link message.
            2 -> prompt(this, "Connect to TT link", "", "tt://host?tcpport=10333", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI) { u -> ServerFormats.parseTtUrl(u)?.let { askImport(listOf(it)) } ?: info(this, "TT link", "That is not a valid TT link.") }
            3 -> prompt(this, "Join code", "", "Join code") { code ->
                thread { var e: ServerEntry? = null; var err: String? = null; try { e = ServerStore.fetchJoinCode(code) } catch (ex: Exception) { err = ex.message ?: ex.toString() }
                    runOnUiThread { if (e == null) info(this, "Join code", err?.let { "Could not look up the code: $it" } ?: "No server found for that code.") else askImport(listOf(e!!)) } }
            }
            4 -> importFile.launch(arrayOf("*/*"))
            // Exports the whole saved list, read at the time of the tap.
            5 -> { pendingExport = store.load(); exportFile.launch("TeamTalk Go servers.tt") }
            6 -> startActivity(Intent(this, SettingsActivity::class.java))
            7 -> backupOut.launch("TeamTalk Go backup.zip")
            // Broad MIME types let pickers offer backups whose type is not recorded as zip.
            8 -> backupIn.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
            9 -> Updater.check(this)
            10 -> startActivity(Intent(this, HelpActivity::class.java))
            12 -> TelegramGroup.open(this)
            // Exit closes every connection, then the app.
            11 -> { TTService.instance?.quitAll(); finishAffinity() }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every id handled above is reported as consumed; unknown ids go to the base class.
        return true
    }

    override fun startsService() = false
}
