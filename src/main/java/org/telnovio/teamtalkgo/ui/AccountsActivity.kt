/*
 * Shows the server's user accounts as a sortable list and lets the user add, edit or delete them.
 * The data comes from the Session. ready and onResume ask it to list accounts, and changed
 * rebuilds every row from s.accounts. Tapping a row opens a menu that either starts the edit
 * screen or sends a delete command, after which the list is requested again. One sort field is
 * shared by the Sort dialog and changed.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import dk.bearware.UserAccount
import dk.bearware.UserType

import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/** Lists the server's user accounts; they can be sorted, added, edited and deleted. */
class AccountsActivity : SessionActivity() {
    private lateinit var list: ListView
    private val adapter by lazy { RowAdapter(this) }
    /**
     * This sort key is set from the Sort dialog. changed treats any value other than "modified",
     * "type" or "login" as username order.
     */
    private var sort = "name"

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); setTitle("User accounts")
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(6), dp(8), 0) }
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val add = bigButton(this, "Add account", R.drawable.ic_add).apply {
            // An empty username opens the edit screen for a new account. With no session, the tap
            // does nothing.
            setOnClickListener { s?.let { startActivity(AccountEditActivity.intent(this@AccountsActivity, it.sid, "")) } } }
        bar.addView(add, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
        bar.addView(bigButton(this, "Sort").apply { setOnClickListener { choose(this@AccountsActivity, "Sort accounts by",
            listOf("Username", "User type", "Last login", "Last modified")) { w ->
                sort = listOf("name", "type", "login", "modified")[w]; changed() } } },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        list = ListView(this).also { it.adapter = adapter; it.dividerHeight = dp(1)
            // Rows without a UserAccount tag, such as the loading or empty placeholders, are
            // ignored.
            it.setOnItemClickListener { _, _, pos, _ -> (adapter.rows[pos].tag as? UserAccount)?.let { menu(it) } } }
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root); applyInsets(root)
    }

    /**
     * The list is requested before redrawing, so the loading row shows until accounts arrive.
     */
    override fun ready(svc: TTService, s: Session) { s.listAccounts(); changed() }
    /**
     * The list is fetched again on every return to this screen.
     */
    override fun onResume() { super.onResume(); s?.listAccounts() }
    override fun changed() {
        val s = s ?: return
        // The listing is still in progress and nothing has arrived yet.
        if (s.accountsListing && s.accounts.isEmpty()) { adapter.update(listOf(Row("Loading accounts."))); return }
        // Times are compared as text. A null time sorts as an empty string, so it lands last in
        // the descending orders.
        val accs = when (sort) {
            "modified" -> s.accounts.sortedByDescending { it.szLastModified ?: "" }
            "type" -> s.accounts.sortedBy { it.uUserType }
            "login" -> s.accounts.sortedByDescending { it.szLastLoginTime ?: "" }
            else -> s.accounts.sortedBy { it.szUsername.lowercase() }
        }
        val rows = accs.map { a ->
            val type = when {
                (a.uUserType and UserType.USERTYPE_ADMIN) != 0 -> "administrator"
                a.uUserType == UserType.USERTYPE_NONE -> "disabled"
                else -> "default user"
            }
            // A blank time or one starting with 1970, the Unix epoch year, is shown as "never".
            val login = a.szLastLoginTime.let { if (it.isNullOrBlank() || it.startsWith("1970")) null else it }
                ?: "never"
            val name = a.szUsername.ifBlank { "(anonymous)" }
            val note = if (a.szNote.isNullOrBlank()) "" else ", ${a.szNote}"
            val line = "$name, $type, last login $login$note"
            val icon = if ((a.uUserType and UserType.USERTYPE_ADMIN) != 0) R.drawable.ic_star else R.drawable.ic_person
            Row(line, iconRes = icon, iconTintAttr = if ((a.uUserType and UserType.USERTYPE_ADMIN) != 0) R.attr.ttOperator else 0, tag = a)
        }
        // With no accounts, one placeholder row is shown instead of an empty list.
        adapter.update(rows.ifEmpty { listOf(Row("No user accounts.")) })
    }

    private fun menu(a: UserAccount) {
        val s = s ?: return
        choose(this, a.szUsername.ifBlank { "(anonymous)" }, listOf("Edit", "Delete")) { w ->
            if (w == 0) startActivity(AccountEditActivity.intent(this, s.sid, a.szUsername))
            else confirm(this, "Delete account", "Do you really want to delete the account ${a.szUsername}?", "Delete") {
                // Whatever the outcome, the server error text or "Deleted" is spoken, and then the
                // list is requested again.
                s.cmd(s.tt.doDeleteUserAccount(a.szUsername)) { ok, err -> say(this, if (ok) "Deleted" else err); s.listAccounts() } }
        }
    }

    /**
     * The "sid" extra tells the new activity which session to use.
     */
    companion object { fun intent(c: Context, sid: Int): Intent =
        Intent(c, AccountsActivity::class.java).putExtra("sid", sid) }
}
