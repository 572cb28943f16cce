/*
 * Shows every user in the session as one row of a list, sorted by a key the user picks from a
 * dialog. The rows are built when ready() runs and rebuilt from scratch on every changed(). Each
 * row keeps its User as its tag, so a tap can open that user's action menu. The sort choice lives
 * only in an activity field, so it starts again at nickname when the activity is recreated.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import dk.bearware.User

import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

class OnlineUsersActivity : SessionActivity() {
    private val adapter by lazy { RowAdapter(this) }
    private lateinit var list: ListView
    private var sort = "name"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c: Context = this
        val page = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(c, 8), dp(c, 6), dp(c, 8), 0)
        }
        page.addView(bigButton(c, "Sort").apply {
            setOnClickListener {
                // The keys follow the same order as the labels, because the chosen index picks
                // from both lists.
                val keys = listOf("name", "channel", "username", "type")
                choose(this@OnlineUsersActivity, "Sort by", listOf("Nickname", "Channel", "Username", "User type")) { i ->
                    sort = keys[i]
                    changed()
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list = ListView(c).apply {
            adapter = this@OnlineUsersActivity.adapter
            dividerHeight = dp(c, 1)
            setOnItemClickListener { _, _, pos, _ ->
                val u = this@OnlineUsersActivity.adapter.rows[pos].tag as? User ?: return@setOnItemClickListener
                // Taps are ignored while there is no session. The session's current copy of the
                // user is preferred over the tagged one, which may be stale.
                val current = s ?: return@setOnItemClickListener
                svc?.let { Actions(this@OnlineUsersActivity, it, current).userMenu(current.users[u.nUserID] ?: u) }
            }
        }
        page.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(page)
        applyInsets(page)
    }

    override fun ready(svc: TTService, s: Session) = changed()

    override fun changed() {
        val s = s ?: return
        title = "Online users (${s.users.size})"
        // Each text sort lowercases its key so capitals don't split the order. User type sorts
        // highest value first, and any unknown key falls back to nickname.
        val users = when (sort) {
            "channel" -> s.users.values.sortedBy { s.channelPath(it.nChannelID).lowercase() }
            "username" -> s.users.values.sortedBy { it.szUsername.lowercase() }
            "type" -> s.users.values.sortedByDescending { it.uUserType }
            else -> s.users.values.sortedBy { s.nameOf(it).lowercase() }
        }
        adapter.update(users.map { u ->
            val state = Actions.userState(s, u)
            // Blank state, username and IP are left out, so a short row reads as name, state, "in
            // channel", client name.
            val parts = buildList {
                add(s.nameOf(u))
                if (state.isNotBlank()) add(state)
                add("in ${s.channelName(u.nChannelID)}")
                if (u.szUsername.isNotBlank()) add("username ${u.szUsername}")
                if (!u.szIPAddress.isNullOrBlank()) add("IP ${u.szIPAddress}")
                add(u.szClientName)
            }
            Row(parts.joinToString(", "), R.drawable.ic_person, 0, u)
        })
    }

    companion object {
        fun intent(c: Context, sid: Int) = Intent(c, OnlineUsersActivity::class.java).putExtra("sid", sid)
    }
}
