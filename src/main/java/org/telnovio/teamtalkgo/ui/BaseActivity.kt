/*
 * The base of every screen. Before the window exists it applies the theme and keeps the screen on
 * when set; it binds to TTService (starting it first when startsService() says so) and hands the
 * service to onServiceReady, then receives the service's changed(s) as onChanged(s). It also makes
 * the volume-down key a Talk key when that setting is on, and offers the dialog and form helpers
 * as members for subclasses and for code that holds an activity.
 */
package org.telnovio.teamtalkgo.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.InputType
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import org.telnovio.teamtalkgo.Prefs
import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

abstract class BaseActivity : AppCompatActivity() {
    val prefs by lazy { Prefs(this) }
    /** The bound service; null until the connection is made and after it is lost. */
    var svc: TTService? = null
        private set
    /** Shows the up arrow in the action bar; the home screen turns it off. */
    open val showBack: Boolean = true
    private var bound = false

    /** false = works only with a service that something else has already started. */
    open fun startsService(): Boolean = true
    /** Called each time the service connects. */
    open fun onServiceReady(s: TTService) {}
    /** The service's changed(s); null means not about one session. */
    open fun onChanged(s: Session?) {}

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as TTService.LocalBinder).service
            svc = s
            s.addScreen(this@BaseActivity)
            // The connection usually comes after onResume.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) s.front = this@BaseActivity
            onServiceReady(s)
        }
        override fun onServiceDisconnected(name: ComponentName?) { svc?.removeScreen(this@BaseActivity); svc = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(when (prefs.theme) {
            "light" -> R.style.Theme_App_Light
            "contrast" -> R.style.Theme_App_Contrast
            else -> R.style.Theme_App_Dark
        })
        super.onCreate(savedInstanceState)
        if (prefs.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
        val i = Intent(this, TTService::class.java)
        if (startsService()) startForegroundService(i)
        // A screen that does not start the service binds only to one already running.
        if (startsService() || TTService.instance != null) bound = bindService(i, conn, if (startsService()) BIND_AUTO_CREATE else 0)
    }

    override fun onDestroy() {
        svc?.removeScreen(this)
        if (bound) { unbindService(conn); bound = false }
        svc = null
        super.onDestroy()
    }

    override fun onResume() { super.onResume(); svc?.front = this }
    override fun onPause() { super.onPause(); svc?.let { if (it.front === this) it.front = null } }
    override fun onUserInteraction() { super.onUserInteraction(); svc?.touch() }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { onBackPressedDispatcher.onBackPressed(); return true }
        return super.onOptionsItemSelected(item)
    }

    // The volume-down key as the Talk button, for the active session.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val s = svc?.activeSession
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN || !prefs.volumeKeyPtt || s == null) return super.onKeyDown(keyCode, event)
        if (event.repeatCount == 0) svc?.let { it.setTx(s, if (prefs.pttMode == "hold") true else !it.isTransmitting(s)) }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val s = svc?.activeSession
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN || !prefs.volumeKeyPtt || s == null) return super.onKeyUp(keyCode, event)
        if (prefs.pttMode == "hold") svc?.setTx(s, false)
        return true
    }

    // Dialogs, as members.
    fun say(text: String) = say(this, text)
    fun info(title: String, message: String) = info(this, title, message)
    fun confirm(title: String, message: String, okLabel: String, onOk: () -> Unit) = confirm(this, title, message, okLabel, onOk)
    fun choose(title: String, items: List<String>, onPick: (Int) -> Unit) = choose(this, title, items, onPick)
    fun prompt(title: String, initial: String, hint: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT,
               onOk: (String) -> Unit): AlertDialog = prompt(this, title, initial, hint, inputType, onOk)
    fun slider(title: String, value: Int, max: Int, onChange: (Int) -> Unit) = slider(this, title, value, max, onChange)

    // Layout, as members.
    fun dp(v: Int): Int = dp(this, v)
    fun baseTextSp(): Float = baseTextSp(this)
    fun bigButton(label: String, icon: Int = 0): MaterialButton = bigButton(this, label, icon)
    fun bigButton(c: Context, label: String, icon: Int = 0): MaterialButton = newButton(c, label, icon)

    /** A padded column in a scroll view, set as the content; the form goes into the column. */
    fun formScreen(): LinearLayout {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(16)) }
        val scroll = ScrollView(this).apply { addView(col) }
        setContentView(scroll)
        applyInsets(scroll)
        return col
    }

    /** Pads the view by the system bars and the keyboard, on top of its own padding. */
    fun applyInsets(v: View) {
        val l = v.paddingLeft; val t = v.paddingTop; val r = v.paddingRight; val b = v.paddingBottom
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(v) { view, insets ->
            val bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars() or androidx.core.view.WindowInsetsCompat.Type.ime())
            view.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom)
            insets
        }
    }

    // Form builders with the parent first.
    fun heading(p: LinearLayout, text: String) = p.heading(text)
    fun field(p: LinearLayout, label: String, value: String, inputType: Int = InputType.TYPE_CLASS_TEXT,
              multiline: Boolean = false): EditText = p.field(label, value, inputType, multiline)
    fun text(p: LinearLayout, text: String): TextView = p.text(text)
    fun button(p: LinearLayout, label: String, onClick: () -> Unit): MaterialButton = p.button(label, onClick)
    fun toggle(p: LinearLayout, label: String, checked: Boolean): MaterialSwitch = p.toggle(label, checked)
}
