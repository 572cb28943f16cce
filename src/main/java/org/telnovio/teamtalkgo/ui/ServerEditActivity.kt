/*
 * Builds a form for adding or editing one server entry, prefilled from a JSON "server" extra when
 * one is present. All edits go into a copy of that entry. Both save buttons run the local collect
 * step, which checks the host and writes every field back into the copy. The store then receives
 * the edited entry together with the untouched original, and the second button also starts a
 * connection and opens the main screen.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import com.google.android.material.button.MaterialButton
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.data.ServerStore
import org.telnovio.teamtalkgo.tt.TTService
import org.json.JSONObject

class ServerEditActivity : BaseActivity() {

    override fun startsService() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the screen is in add mode and original stays null, which is also what
        // addOrReplace receives.
        val original = intent.getStringExtra("server")?.let { ServerEntry.fromJson(JSONObject(it)) }
        // Editing a copy keeps original holding the pre-edit values passed to addOrReplace.
        val server = original?.copy() ?: ServerEntry()
        title = if (original == null) "Add server" else "Edit server"
        val col = formScreen()

        heading(col, "Server")
        val name = field(col, "Name", server.name)
        val host = field(col, "Domain name or IP address", server.host, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val tcpPort = field(col, "TCP port", server.tcpPort.toString(), InputType.TYPE_CLASS_NUMBER)
        val udpPort = field(col, "UDP port", server.udpPort.toString(), InputType.TYPE_CLASS_NUMBER)
        val encrypted = toggle(col, "Encrypted (TeamTalk Pro server)", server.encrypted)

        heading(col, "Login")
        val username = field(col, "Username (empty for guest)", server.username)
        val password = field(col, "Password", server.password,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val nickname = field(col, "Nickname on this server (empty uses Settings)", server.nickname)
        val statusMsg = field(col, "Status message on this server", server.statusMsg)

        heading(col, "Channel to join")
        val channel = field(col, "Channel path, for example /Music/", server.channel)
        val chanPass = field(col, "Channel password", server.channelPassword,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val lastChan = toggle(col, "Join the last channel I was in", server.joinLastChannel)

        heading(col, "When I connect")
        val modes = listOf(
            "ask" to "Ask normal or monitor",
            "normal" to "Always connect as normal",
            "monitor" to "Always connect as monitor"
        )
        // A missing or unknown stored mode falls back to "ask", so the first() lookups below
        // always find a match.
        var mode = modes.firstOrNull { it.first == server.monitorMode }?.first ?: "ask"
        // lateinit lets the click lambda refer to the button it is attached to.
        lateinit var btn: MaterialButton
        // Each press cycles to the next connect mode
        btn = button(col, "When I connect: " + modes.first { it.first == mode }.second) {
            // Wraps around, for example from "monitor" at index 2: (2 + 1) % 3 = 0 gives "ask".
            val i = (modes.indexOfFirst { it.first == mode } + 1) % modes.size
            mode = modes[i].first
            btn.text = "When I connect: " + modes[i].second
            say(this, modes[i].second)
        }

        // Returns null after announcing the problem and focusing the host field when the host is
        // blank; every other field accepts any text.
        fun collect(): ServerEntry? {
            if (host.text.isBlank()) {
                say(this, "Enter the server address.")
                host.requestFocus()
                return null
            }
            server.host = host.text.toString().trim()
            // A blank name falls back to the trimmed host.
            server.name = name.text.toString().trim().ifBlank { server.host }
            server.tcpPort = tcpPort.text.toString().toIntOrNull() ?: 10333
            // An empty or non-numeric UDP port reuses the TCP port, so TCP "10444" with an empty
            // UDP field gives 10444 for both.
            server.udpPort = udpPort.text.toString().toIntOrNull() ?: server.tcpPort
            server.encrypted = encrypted.isChecked
            server.username = username.text.toString().trim()
            // Passwords and the status message are not trimmed, so their spaces are kept.
            server.password = password.text.toString()
            server.nickname = nickname.text.toString().trim()
            server.statusMsg = statusMsg.text.toString()
            server.channel = channel.text.toString().trim()
            server.channelPassword = chanPass.text.toString()
            server.joinLastChannel = lastChan.isChecked
            server.monitorMode = mode
            return server
        }

        button(col, "Save") {
            // return@button leaves only the click handler, so the form stays open for correction.
            val s = collect() ?: return@button
            ServerStore(this).addOrReplace(s, original)
            say(this, "Saved")
            finish()
        }
        button(col, "Save and connect") {
            val s = collect() ?: return@button
            ServerStore(this).addOrReplace(s, original)
            // Connects as monitor only for "monitor"; "ask" and "normal" both pass false here.
            TTService.connectTo(this, s, s.monitorMode == "monitor")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
