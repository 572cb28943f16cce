/*
 * Builds a form for creating or editing one server user account, then writes the edited values
 * back to the server. onCreate makes the form container, and ready fills it once the session is
 * available. ready looks up the account by the username passed in the intent, or starts a fresh
 * one. Widget state stays in views and captured variables until a save button calls save, which
 * copies everything into the UserAccount and sends it with doNewUserAccount. Another button
 * exports the username, password and initial channel as a shareable .tt file.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import dk.bearware.AbusePrevention
import dk.bearware.UserAccount
import dk.bearware.UserType
import java.io.File
import org.telnovio.teamtalkgo.data.ServerFormats
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/**
 * Add / edit a user account: type, password, note, initial channel,
 * every user right and operator channels.
 * Terminology: "Default user", "Administrator", "Disabled".
 * Saving sends the account to the server (doNewUserAccount); an error
 * returned by the server is shown.
 */
class AccountEditActivity : SessionActivity() {
    /**
     * Column that every form widget is added to; it is assigned in onCreate, so ready must not run
     * before onCreate.
     */
    private lateinit var col: LinearLayout
    /**
     * Set on the first ready call, so a later call does not add the whole form a second time.
     */
    private var built = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); col = formScreen()
    }

    // User type bits: 1 = default user, 2 = administrator, 0 = disabled
    private fun typeName(t: Int) = when {
        // Bit 2 wins over bit 1, so a value of 3 reads as administrator; any other nonzero value
        // without bit 2 reads as default user.
        t and UserType.USERTYPE_ADMIN != 0 -> "administrator"
        t == UserType.USERTYPE_NONE -> "disabled"
        else -> "default user"
    }

    override fun ready(svc: TTService, s: Session) {
        if (built) return
        built = true
        // An empty or missing username never matches an account below, which yields a blank new
        // account.
        val username = intent.getStringExtra("user") ?: ""
        val own = s.accounts.firstOrNull { it.szUsername == username && username.isNotEmpty() }
        val account = own ?: UserAccount().apply {
            // 202247 is the sum of bits 1, 2, 4, 512, 1024, 4096, 65536 and 131072 from the rights
            // list, so exactly those switches start checked.
            uUserType = 1
            // Multi login, see all users, temporary channels, upload,
            // download, voice, stream audio and video files
            uUserRights = 202247
            // Start the text fields out empty
            szInitChannel = ""; szNote = ""; szPassword = ""
            // Sixteen zero slots, the same size that save writes back.
            autoOperatorChannels = IntArray(16)
            abusePrevent = AbusePrevention()
        }
        setTitle(if (own != null) "Edit ${account.szUsername}" else "Add user account")

        // --- basics --------------------------------------------------------
        col.heading("Basic information")
        val eUsername = col.field("Username", account.szUsername ?: "")
        if (own != null) {
            eUsername.isEnabled = false
            col.text("The username cannot be changed.")
        }
        val ePassword = col.field("Password" +
                if (own != null) " (enter it again to keep it)" else "", account.szPassword ?: "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        // Mutable copy captured by the chooser callback; save reads its latest value, not the
        // account's.
        var typeVal = account.uUserType
        val btnType: MaterialButton = col.button("User type: ${typeName(typeVal)}") { }
        btnType.setOnClickListener {
            choose(this, "User type",
                listOf("Default user", "Administrator", "Disabled")) { which ->
                    typeVal = listOf(1, 2, 0)[which]
                    btnType.text = "User type: ${typeName(typeVal)}"
                }
        }
        val eNote = col.field("Note", account.szNote ?: "")
        val eInit = col.field("Initial channel (path, for example /Lobby/)",
            account.szInitChannel ?: "")

        // --- rights --------------------------------------------------------
        col.heading("User rights")
        val rights = listOf(
            "Log in more than once" to 1,
            "See users in all channels" to 2,
            "Create temporary channels" to 4,
            "Create and change all channels" to 8,
            "Send broadcast messages" to 16,
            "Kick users from the server" to 32,
            "Ban users from the server" to 64,
            "Move users between channels" to 128,
            "Make channel operators" to 256,
            "Upload files" to 512,
            "Download files" to 1024,
            "Change server properties" to 2048,
            "Transmit voice" to 4096,
            "Transmit video" to 8192,
            "Share desktop" to 16384,
            "Remote desktop control" to 32768,
            "Stream audio files" to 65536,
            "Stream video files" to 131072,
            "Cannot change nickname" to 262144)
        // Each switch is paired with its bit, so save can rebuild the mask from whatever is
        // checked.
        val rightBoxes = rights.map { (label, bit) ->
            col.toggle(label, account.uUserRights and bit != 0) to bit
        }

        // --- operator channels ----------------------------------------------
        col.heading("Channel operator")
        col.text("The user becomes operator automatically in these channels (up to 16).")
        // Zero entries are empty slots in the fixed array, so only positive channel ids are kept
        // for display and editing.
        val ops = (account.autoOperatorChannels ?: IntArray(16)).filter { it > 0 }.toMutableList()
        val tvOps = col.text(""); fun showOps() { tvOps.text = if (ops.isEmpty())
            "No operator channels." else ops.joinToString(", ") { s.channelPath(it) } }
        showOps()
        val actions = Actions(this, svc, s)
        col.button("Add operator channel") {
            if (ops.size >= 16) { say(this, "The maximum number of operator channels is 16."); return@button }
            // Duplicate picks are ignored, and the check for 16 above keeps the list within the
            // array that save writes.
            actions.pickChannel("Add operator channel") { id ->
                if (id !in ops) ops.add(id); showOps()
            }
        }
        col.button("Remove operator channel") {
            if (ops.isEmpty()) { say(this, "No operator channels."); return@button }
            // The chooser index lines up with ops because the labels are built from ops in the
            // same order.
            choose(this, "Remove", ops.map { s.channelPath(it) }) { ops.removeAt(it); showOps() }
        }

        // --- limits -----------------------------------------------------------
        col.heading("Limits")
        // Stored in bits per second but shown in whole kbps, for example 64000 shows as 64;
        // integer division drops any remainder.
        val eBitrate = col.field("Maximum audio bitrate in kbps (0 for no limit)",
            (account.nAudioCodecBpsLimit / 1000).toString(), InputType.TYPE_CLASS_NUMBER)
        // If the account has no abuse settings, the fields show the values of a new
        // AbusePrevention.
        val prevent = account.abusePrevent ?: AbusePrevention()
        val eFloodCount = col.field("Flood protection: commands allowed (0 for off)",
            prevent.nCommandsLimit.toString(), InputType.TYPE_CLASS_NUMBER)
        // Milliseconds are shown as whole seconds, for example 10000 shows as 10.
        val eFloodSec = col.field("Flood protection: within seconds",
            (prevent.nCommandsIntervalMSec / 1000).toString(), InputType.TYPE_CLASS_NUMBER)

        col.button(if (own != null) "Save account" else "Create account") {
            // Only a new account can have a blank username. The confirm callback saves later, and
            // the return stops the save below from also running now.
            if (eUsername.text.isBlank() && own == null) {
                confirm(this, "Anonymous user",
                    "Create an anonymous account (empty username)?", "Create") {
                        save(s, account, eUsername.text.toString(),
                            ePassword.text.toString(), typeVal, eNote.text.toString(),
                            eInit.text.toString(), rightBoxes, ops,
                            eBitrate.text.toString(), eFloodCount.text.toString(),
                            eFloodSec.text.toString())
                    }
                return@button
            }
            save(s, account, eUsername.text.toString(),
                ePassword.text.toString(), typeVal, eNote.text.toString(),
                eInit.text.toString(), rightBoxes, ops,
                eBitrate.text.toString(), eFloodCount.text.toString(),
                eFloodSec.text.toString())
        }
        col.button("Make a .tt file for this user") {
            // Share just this user as a .tt file via the system picker.
            val entry = s.entry.copy(
                username = eUsername.text.toString(),
                password = ePassword.text.toString(), nickname = "",
                channel = eInit.text.toString(), channelPassword = "")
            val xml = ServerFormats.toXml(listOf(entry))
            // Written to the cache directory, named after the username or "user" when it is blank,
            // and overwritten if a file of that name exists.
            val file = File(cacheDir,
                (eUsername.text.toString().ifBlank { "user" }) + ".tt")
            file.writeText(xml)
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(this,
                "$packageName.files", file)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Share .tt file"))
        }
    }

    /** Build the edited UserAccount and push it to the server. */
    private fun save(session: Session, account: UserAccount, username: String, password: String,
                     type: Int, note: String, initChannel: String,
                     rightBoxes: List<Pair<MaterialSwitch, Int>>,
                     ops: List<Int>, bitrate: String, floodCount: String, floodSec: String) {
        // The passed account is changed in place. Username and initial channel are trimmed, while
        // password and note are stored as typed.
        account.szUsername = username.trim()
        account.szPassword = password
        account.uUserType = type
        account.szNote = note
        account.szInitChannel = initChannel.trim()
        // The mask is rebuilt from the switches alone, so any bit of the old value that has no
        // switch is cleared.
        var rightsBits = 0
        rightBoxes.forEach { (box, bit) -> if (box.isChecked) rightsBits = rightsBits or bit }
        account.uUserRights = rightsBits
        // Always a 16-slot array: the first 16 ids in order, with the remaining slots left at
        // zero.
        account.autoOperatorChannels = IntArray(16).also { arr ->
            ops.take(16).forEachIndexed { i, c -> arr[i] = c }
        }
        // Non-numeric or empty input becomes 0, for example "abc" gives 0 and "48" gives 48000.
        account.nAudioCodecBpsLimit = (bitrate.toIntOrNull() ?: 0) * 1000
        account.abusePrevent = AbusePrevention().also {
            it.nCommandsLimit = floodCount.toIntOrNull() ?: 0
            it.nCommandsIntervalMSec = (floodSec.toIntOrNull() ?: 0) * 1000
        }
        // On success the account list is refreshed and the screen closes; on failure the server's
        // error text is shown and the form stays open.
        session.cmd(session.tt.doNewUserAccount(account)) { ok, err ->
            if (ok) { say(this, "Account saved"); session.listAccounts(); finish() }
            else info(this, "User account", err)
        }
    }

    /**
     * The user extra is the name that ready looks up in the session's account list.
     */
    companion object {
        /** An empty username adds a new account. */
        fun intent(c: Context, sid: Int, username: String) =
            Intent(c, AccountEditActivity::class.java)
                .putExtra("sid", sid)
                .putExtra("user", username)
    }
}
