/*
 * Builds a ban button above a list, then fills the list from the session's ban cache: ready() asks
 * the session for a listing and changed() turns s.bans into rows, each carrying its BannedUser as
 * the row tag. Tapping a row recovers that tag and opens menu(). Every ban or unban asks for a
 * fresh listing once its reply arrives, so the list follows each change.
 */
package org.telnovio.teamtalkgo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import dk.bearware.BanType
import dk.bearware.BannedUser
import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/**
 * Banned users of a channel (chanId > 0) or of the server (0): lists the bans, lets the
 * user unban one or copy its IP address, and can ban a new IP address.
 */
class BansActivity : SessionActivity() {
    /**
     * Read from the intent on every access; 0, the default when the extra is missing, selects the
     * server-wide list.
     */
    private val chanId get() = intent.getIntExtra("cid", 0)
    private val adapter by lazy { RowAdapter(this) }
    private lateinit var list: ListView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(6), dp(8), 0)
        }
        root.addView(bigButton("Ban an IP address", R.drawable.ic_add).apply {
            setOnClickListener {
                val s = s ?: return@setOnClickListener
                // A blank entry sends nothing; otherwise the trimmed address is banned, and the
                // reply, success or error, is spoken before the bans are listed again.
                this@BansActivity.prompt("Ban IP address", "", "IP address") { ip ->
                    if (ip.isNotBlank()) s.cmd(s.tt.doBanIPAddress(ip.trim(), chanId)) { ok, err ->
                        say(this@BansActivity, if (ok) "Banned" else err); s.listBans(chanId)
                    }
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list = ListView(this).apply {
            adapter = this@BansActivity.adapter; dividerHeight = dp(1)
            // Only ban rows carry a BannedUser tag; the loading and empty rows fail the cast, so
            // tapping them does nothing.
            setOnItemClickListener { _, _, pos, _ -> (this@BansActivity.adapter.rows[pos].tag as? BannedUser)?.let(::menu) }
        }
        // Height 0 with weight 1 lets the list take all space left under the button.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root); applyInsets(root)
    }

    override fun ready(svc: TTService, s: Session) {
        title = if (chanId > 0) "Banned users in ${s.channelName(chanId)}" else "Banned users"
        // changed() runs right away so the list shows what the session already holds, or the
        // loading row, before results arrive.
        s.listBans(chanId); changed()
    }

    override fun changed() {
        val s = s ?: return
        // While the listing is still running and nothing has arrived yet, show a loading
        // row instead of an empty message.
        if (s.bansListing && s.bans.isEmpty()) return adapter.update(
            listOf(Row("Loading."))
        )
        adapter.update(
            s.bans.map { b ->
                val kinds = buildList {
                    // uBanTypes is a bit mask and each set flag adds one word, so an IP plus
                    // channel ban gives kinds [IP, channel], read as "IP and channel ban".
                    if (b.uBanTypes and BanType.BANTYPE_IPADDR != 0) add("IP")
                    if (b.uBanTypes and BanType.BANTYPE_USERNAME != 0) add("username")
                    if (b.uBanTypes and BanType.BANTYPE_CHANNEL != 0) add("channel")
                }
                // "<who>, IP <ip>, username <u>, channel <path>, <kinds> ban, <time>, by <owner>";
                // who is the nickname, else the username, else the IP address.
                val who = b.szNickname.ifBlank { b.szUsername.ifBlank { b.szIPAddress } }
                val ip = b.szIPAddress
                // Blank username or channel parts are dropped with their comma, while the IP is
                // always printed.
                val user = b.szUsername.takeIf { it.isNotBlank() }?.let { ", username $it" }.orEmpty()
                val chan = b.szChannelPath.takeIf { it.isNotBlank() }?.let { ", channel $it" }.orEmpty()
                val manner = kinds.joinToString(" and ")
                Row("$who, IP $ip$user$chan, $manner ban, ${b.szBanTime}" +
                        b.szOwner.takeIf { it.isNotBlank() }?.let { ", by $it" }.orEmpty(), R.drawable.ic_lock, R.attr.ttMuted, b)
            }.ifEmpty { listOf(Row(if (chanId > 0) "No banned users in this channel." else "No banned users on the server.")) })
    }

    private fun menu(b: BannedUser) {
        val s = s ?: return
        // The title falls back to the IP when there is no nickname; pick 0 unbans and any other
        // pick copies the IP.
        choose(this, b.szNickname.ifBlank { b.szIPAddress }, listOf("Unban", "Copy IP address")) { pick ->
            if (pick == 0) confirm(this, "Unban", "Remove this ban?", "Unban") {
                s.cmd(s.tt.doUnBanUserEx(b)) { ok, err -> say(this, if (ok) "Unbanned" else err); s.listBans(chanId) }
            } else {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("ip", b.szIPAddress))
                say(this, "Copied")
            }
        }
    }

    companion object {
        /**
         * chanId reads "cid" back, so pass 0 for server-wide bans.
         */
        fun intent(c: Context, sid: Int, chanId: Int): Intent =
            Intent(c, BansActivity::class.java).putExtra("sid", sid).putExtra("cid", chanId)
    }
}
