/*
 * One private conversation with one user of a session: the lines of Session.pm(uid), a text field
 * with Send, the typing indicator both ways and end-to-end encryption. While the screen is in
 * front the service's chatOpen names this chat, so incoming lines do not raise the unread count.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.button.MaterialButton

import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

class ChatActivity : SessionActivity() {
    private val uid: Int get() = intent.getIntExtra("uid", 0)
    private val adapter by lazy { RowAdapter(this) }
    private lateinit var status: TextView
    private lateinit var input: EditText
    private lateinit var secure: MaterialButton
    private var shown = false
    /** When "typing" was last sent as on; 0 = the other side has been told it is off. */
    private var typingSent = 0L
    private val refresh = Runnable { changed() }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(6), dp(8), dp(6)) }
        status = TextView(this).apply { textSize = baseTextSp() }
        secure = bigButton("Start encryption", R.drawable.ic_lock).apply {
            setOnClickListener { s?.startE2E(uid); say("Asking for encryption") } }
        val list = ListView(this).apply { adapter = this@ChatActivity.adapter; dividerHeight = dp(1)
            transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL; isStackFromBottom = true }
        input = EditText(this).apply { hint = "Message"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_SEND
            setOnEditorActionListener { _, a, _ -> (a == EditorInfo.IME_ACTION_SEND).also { if (it) send() } }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(t: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(t: CharSequence?, st: Int, bf: Int, c: Int) {}
                override fun afterTextChanged(e: Editable?) = typing(!e.isNullOrEmpty())
            }) }
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        bar.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(bigButton("Send").apply { setOnClickListener { send() } })
        val wrap = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        page.addView(status, wrap)
        page.addView(secure, wrap)
        page.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        page.addView(bar, wrap)
        setContentView(page); applyInsets(page)
    }

    override fun ready(svc: TTService, s: Session) = changed()

    override fun onResume() { super.onResume(); shown = true; changed() }

    override fun onPause() {
        super.onPause(); shown = false
        svc?.let { if (it.chatOpen == sid to uid) it.chatOpen = null }
    }

    override fun onDestroy() { status.removeCallbacks(refresh); super.onDestroy() }

    /** Tells the user when typing starts (again every 4 s while it goes on) and when the field empties. */
    private fun typing(on: Boolean) {
        val s = s ?: return
        val now = System.currentTimeMillis()
        if (on && now - typingSent > 4000) { s.sendTyping(uid, true); typingSent = now }
        else if (!on && typingSent != 0L) { s.sendTyping(uid, false); typingSent = 0L }
    }

    private fun send() {
        val s = s ?: return
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        if (!s.sendPrivate(uid, text)) { say(this, "The message could not be sent."); return }
        // The message itself ends the other side's typing marker.
        typingSent = 0L
        input.setText("")
        changed()
    }

    override fun changed() {
        val s = s ?: return
        if (shown) { svc?.chatOpen = sid to uid; s.unread.remove(uid) }
        val name = s.nameOf(uid)
        title = name
        adapter.update(s.pm(uid).map { Row(it.spoken(), if (it.encrypted) R.drawable.ic_lock else 0) })
        val on = s.e2e.isSecure(uid)
        textIfNew(secure, if (on) "Encryption is on" else "Start encryption")
        secure.isEnabled = !on
        val until = s.typingUntil[uid] ?: 0L
        val now = System.currentTimeMillis()
        val typing = if (until > now) ". $name is typing" else ""
        textIfNew(status, (if (on) "End-to-end encrypted" else "Not encrypted") + typing)
        // The marker ends without an event, so the screen looks again when it runs out.
        status.removeCallbacks(refresh)
        if (until > now) status.postDelayed(refresh, until - now + 50)
    }

    companion object {
        fun intent(c: Context, sid: Int, uid: Int): Intent =
            Intent(c, ChatActivity::class.java).putExtra("sid", sid).putExtra("uid", uid)
    }
}
