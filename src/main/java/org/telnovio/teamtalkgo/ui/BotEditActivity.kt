/*
 * Builds a form for adding or editing a bot. The form covers the bot's name, admin list and
 * default volume, plus the TeamTalk server it joins. onCreate looks up the bot whose id arrives in
 * the intent and fills every field from it, or from a blank ServerEntry when there is none.
 * fillFromSaved can overwrite the server fields with an entry from ServerStore. save checks the
 * fields, builds a ServerEntry and a BotEntry, and writes the bot to BotStore and, if asked, the
 * server to ServerStore. It then closes the screen. The volume field is shared between the slider
 * callback and save.
 */
package org.telnovio.teamtalkgo.ui

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import org.telnovio.teamtalkgo.data.BotEntry
import org.telnovio.teamtalkgo.data.BotStore
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.data.ServerStore

class BotEditActivity : BaseActivity() {

    private lateinit var store: BotStore
    /**
     * Null when adding a bot. When set, it switches the title and makes save start from this entry
     * and keep its favorites.
     */
    private var editing: BotEntry? = null
    /**
     * Held outside the form fields because only the slider dialog changes it. save clamps it to
     * 0..100 before storing.
     */
    private var volume = 30

    // The bot identity
    private lateinit var fName: EditText
    private lateinit var fAdmins: EditText
    /**
     * Nullable because the slider callback refers to this button's label, and the callback is
     * created while the button itself is being built.
     */
    private var volumeBtn: MaterialButton? = null

    // The TeamTalk server the bot connects to (same shape as a server entry)
    private lateinit var fServerName: EditText
    private lateinit var fHost: EditText
    private lateinit var fTcp: EditText
    private lateinit var fUdp: EditText
    private lateinit var swEncrypted: MaterialSwitch
    private lateinit var fUser: EditText
    private lateinit var fPass: EditText
    private lateinit var fChannel: EditText
    private lateinit var fChanPass: EditText
    private lateinit var swSaveServer: MaterialSwitch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = BotStore(this)
        // An id with no matching stored bot leaves editing null, so the screen behaves as "Add
        // bot".
        editing = intent.getStringExtra("id")?.let { store.get(it) }
        val server = editing?.server ?: ServerEntry()
        volume = editing?.volume ?: 30
        title = if (editing == null) "Add bot" else "Edit bot"

        val root: LinearLayout = formScreen()
        heading(root, "The bot")
        fName = field(root, "Bot name (shown in the channel)", editing?.name ?: "Music Bot")
        text(root, "Everyone can use normal commands. Only the admins below can use cn, cs, rs and q.")
        fAdmins = field(
            root, "Admins (usernames or nicknames, one per line or comma-separated)",
            editing?.admins?.joinToString(", ") ?: "", multiline = true
        )
        volumeBtn = button(root, "Default volume ($volume)") {
            slider(this, "Default volume", volume, 100) { volume = it; volumeBtn?.text = "Default volume ($volume)" }
        }

        heading(root, "The server")
        button(root, "Fill from a saved server") { fillFromSaved() }
        fServerName = field(root, "Server name (your own label)", server.name)
        fHost = field(root, "Host (address)", server.host)
        // A stored port of zero or less is shown as 10333, for either port.
        fTcp = field(root, "TCP port", (if (server.tcpPort > 0) server.tcpPort else 10333).toString(), InputType.TYPE_CLASS_NUMBER)
        fUdp = field(root, "UDP port", (if (server.udpPort > 0) server.udpPort else 10333).toString(), InputType.TYPE_CLASS_NUMBER)
        swEncrypted = toggle(root, "Encrypted connection", server.encrypted)
        fUser = field(root, "Bot account username", server.username)
        fPass = field(root, "Bot account password", server.password,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        fChannel = field(root, "Channel the bot stays in (e.g. /music/)", server.channel)
        fChanPass = field(root, "Channel password (if any)", server.channelPassword,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Starts off on every open, even when editing, so the server is copied into My servers
        // only when the user asks each time.
        swSaveServer = toggle(root, "Also save this server to My servers", false)

        button(root, "Save bot") { save() }
        button(root, "Cancel") { finish() }
    }

    /** Pick one of the saved servers and copy it into the server fields. */
    private fun fillFromSaved() {
        val saved = ServerStore(this).load()
        if (saved.isEmpty()) {
            info(this, "No saved servers", "You have no saved servers yet. Add one in the server list first, or type the server here.")
            return
        }
        // A saved server with a blank name is listed by its host instead.
        val names = saved.map { it.name.ifBlank { it.host } }
        choose(this, "Fill from a saved server", names) { i ->
            val s = saved[i]
            fServerName.setText(s.name)
            fHost.setText(s.host)
            // Unlike onCreate, the ports are copied as stored, so a stored port of 0 shows as 0
            // rather than 10333.
            fTcp.setText(s.tcpPort.toString())
            fUdp.setText(s.udpPort.toString())
            swEncrypted.isChecked = s.encrypted
            fUser.setText(s.username)
            fPass.setText(s.password)
            fChannel.setText(s.channel)
            fChanPass.setText(s.channelPassword)
            say(this, "Filled from ${s.name}")
        }
    }

    private fun save() {
        val botName = fName.text.toString().trim()
        val host = fHost.text.toString().trim()
        if (botName.isBlank()) { say(this, "Give the bot a name."); fName.requestFocus(); return }
        if (host.isBlank()) { say(this, "Give the server address."); fHost.requestFocus(); return }
        // Non-numeric TCP text falls back to 10333. Blank or non-numeric UDP text follows the TCP
        // value, so TCP "2000" with UDP "" gives udp 2000.
        val tcp = fTcp.text.toString().trim().toIntOrNull() ?: 10333
        val udp = fUdp.text.toString().trim().toIntOrNull() ?: tcp
        // The server label falls back to the host when left blank.
        val sName = fServerName.text.toString().trim().ifBlank { host }

        // The bot name doubles as the connection nickname. Passwords are not trimmed, so
        // surrounding spaces stay part of them.
        val server = ServerEntry(
            name = sName,
            host = host,
            tcpPort = tcp,
            udpPort = udp,
            encrypted = swEncrypted.isChecked,
            username = fUser.text.toString().trim(),
            password = fPass.text.toString(),
            nickname = botName,
            channel = fChannel.text.toString().trim(),
            channelPassword = fChanPass.text.toString(),
            listing = "saved"
        )
        // Commas, semicolons and line breaks all separate names, and empty pieces are dropped. For
        // example "a, b;\n\n c" yields a, b and c.
        val admins = fAdmins.text.toString()
            .split(',', '\n', '\r', ';').map { it.trim() }.filter { it.isNotEmpty() }
            .toMutableList()

        // Starting from the edited entry keeps any BotEntry property this form does not set.
        val base = editing ?: BotEntry()
        val saved = base.copy(
            name = botName,
            server = server,
            admins = admins,
            volume = volume.coerceIn(0, 100),
            // Keep the songs of an existing bot.
            favorites = editing?.favorites ?: mutableListOf()
        )
        store.addOrReplace(saved)
        // A running bot would save its old entry back; it takes this one from its next connection.
        svc?.bots?.firstOrNull { it.id == saved.id }?.entry = saved
        if (swSaveServer.isChecked) {
            // copy() hands ServerStore its own ServerEntry instance rather than the one stored
            // inside the bot.
            ServerStore(this).addOrReplace(server.copy())
        }
        say(this, "Saved ${saved.name}")
        finish()
    }

}
