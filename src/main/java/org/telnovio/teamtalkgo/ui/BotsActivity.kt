/*
 * Lists the music bots of BotStore, each with its running state from the service. "Add bot" opens
 * the empty edit form; tapping a bot offers start or stop, for a running bot playing a link or a
 * search now or adding it to the queue, edit, delete and whether it starts with the app. The list
 * is rebuilt on every return to the screen and on every change the service reports, which includes
 * each bot's botChanged.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.data.BotEntry
import org.telnovio.teamtalkgo.data.BotStore
import org.telnovio.teamtalkgo.tt.Bot
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

class BotsActivity : BaseActivity() {
    private val adapter by lazy { RowAdapter(this) }
    private val store by lazy { BotStore(this) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); title = "Music bots"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(6), dp(8), 0) }
        root.addView(bigButton("Add bot", R.drawable.ic_add).apply {
            setOnClickListener { startActivity(Intent(this@BotsActivity, BotEditActivity::class.java)) } },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val list = ListView(this).also { it.adapter = adapter; it.dividerHeight = dp(1)
            it.setOnItemClickListener { _, _, pos, _ -> (adapter.rows[pos].tag as? BotEntry)?.let { e -> menu(e) } } }
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root); applyInsets(root)
    }

    override fun onServiceReady(s: TTService) = refresh()
    override fun onChanged(s: Session?) = refresh()
    override fun onResume() { super.onResume(); refresh() }

    /** The running bot for this entry, if the service has one. */
    private fun running(e: BotEntry): Bot? = svc?.bots?.firstOrNull { it.id == e.id && it.running }

    private fun refresh() {
        val rows = store.load().map { e ->
            val bot = running(e)
            val auto = if (e.autoStart) ", starts with the app" else ""
            Row("${e.name.ifBlank { "Music Bot" }}: ${bot?.statusLine() ?: "Stopped"}, " +
                "server ${e.server.name.ifBlank { e.server.host }}$auto",
                if (bot != null) R.drawable.ic_play else 0, 0, e)
        }
        adapter.update(rows.ifEmpty { listOf(Row("No bots yet. Add one to play music in a channel.")) })
    }

    private fun menu(e: BotEntry) {
        val svc = svc ?: return
        val on = running(e) != null
        val items = listOf(if (on) "Stop" else "Start") + (if (on) listOf("Play", "Add to the queue") else listOf()) +
            listOf("Edit", "Delete", "Start with the app: " + if (e.autoStart) "on" else "off")
        choose(this, e.name.ifBlank { "Music Bot" }, items) { w ->
            when (items[w]) {
                "Stop" -> svc.stopBotById(e.id)
                "Start" -> svc.startBot(e)
                "Play", "Add to the queue" -> prompt(this, items[w], "", "Link or words to search",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI) { q ->
                    val bot = running(e)
                    if (q.isNotBlank() && bot != null) {
                        if (items[w] == "Play") bot.playFromUi(q.trim()) else bot.enqueueFromUi(q.trim()); refresh() }
                }
                "Edit" -> startActivity(Intent(this, BotEditActivity::class.java).putExtra("id", e.id))
                "Delete" -> confirm(this, "Delete bot", "Do you really want to delete the bot ${e.name}?", "Delete") {
                    if (running(e) != null) svc.stopBotById(e.id)
                    store.remove(e); say(this, "Deleted"); refresh() }
                else -> {
                    e.autoStart = !e.autoStart; store.addOrReplace(e)
                    // A running bot saves its own entry (volume, favourites), so it keeps the new value too.
                    running(e)?.entry?.autoStart = e.autoStart
                    say(this, if (e.autoStart) "Starts with the app" else "Does not start with the app"); refresh()
                }
            }
        }
    }
}
