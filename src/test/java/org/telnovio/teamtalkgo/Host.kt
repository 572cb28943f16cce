package org.telnovio.teamtalkgo

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.ui.Row

/**
 * Android's part for the app under Robolectric: creates TTService when the app starts or binds it
 * (Robolectric delivers every bind at once, so a bind without BIND_AUTO_CREATE creates it too) and
 * hands its binder to bindService; runs the main looper while time passes; starts the activities
 * the app asks for. Also lets a test touch and read the screen.
 */
object Host {
    private var app: Application? = null
    private var ctl: ServiceController<TTService>? = null
    private var created = false
    private val stack = ArrayList<ActivityController<out Activity>>()

    /** The running service, once the app has started or bound it. */
    val svc: TTService? get() = ctl?.get()?.takeIf { created && TTService.instance === it }
    /** Intents for other apps (or without a component) that the app started, oldest first. */
    val outside = ArrayList<Intent>()
    /** The activity on top. */
    val top: Activity get() = stack.last().get()

    /** Starts with this test's application; what an earlier test left goes away first. */
    private fun ready(): Application {
        val a = RuntimeEnvironment.getApplication()
        if (a !== app) { finish(); app = a; fresh(a) }
        return a
    }

    // A new service whose binder goes to every bind; serve() creates it before a connection arrives.
    private fun fresh(a: Application) {
        ctl = Robolectric.buildService(TTService::class.java); created = false
        shadowOf(a).setComponentNameAndServiceForBindService(
            ComponentName(a, TTService::class.java), ctl!!.get().onBind(null))
    }

    /** Ends the activities and the service (@After: no state reaches the next test). */
    fun finish() {
        stack.reversed().forEach { end(it) }
        stack.clear()
        if (created) runCatching { ctl?.destroy() }
        ctl = null; created = false; app = null; outside.clear()
    }

    private fun end(c: ActivityController<*>) = listOf(c::pause, c::stop, c::destroy).forEach { runCatching { it() } }

    /** Creates the service once something started or bound it; destroys it once it stopped itself. */
    fun serve() {
        val a = ready()
        val s = svc
        if (s != null && shadowOf(s).isStoppedBySelf) { ctl!!.destroy(); fresh(a) }
        val asked = generateSequence { shadowOf(a).nextStartedService }.toList()
            .any { it.component?.className == TTService::class.java.name }
        if (asked && !created) { ctl!!.create(); created = true }
    }

    /** Lets ms of time pass, in 20 ms steps of the main looper, at the pace of the real clock. */
    fun idle(ms: Long = 100) {
        val t0 = System.nanoTime()
        var done = 0L
        while (done < ms) {
            serve()
            val step = minOf(20, ms - done).also { done += it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(maxOf(0, done - (System.nanoTime() - t0) / 1_000_000))
            follow()
        }
    }

    /** Idles until cond holds (true) or ms pass (false). */
    fun until(ms: Long = 5000, cond: () -> Boolean): Boolean {
        var t = 0L
        while (!cond()) { if (t >= ms) return false; idle(50); t += 50 }
        return true
    }

    /** Starts an activity as Android does for an intent from outside (e.g. the launcher). */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        ready()
        stack.lastOrNull()?.let { it.pause().stop() }
        val c = Robolectric.buildActivity(cls, intent).setup()
        stack.add(c)
        idle(60)
        return c.get()
    }

    /** Starts the activities the app asked for, and drops the finished ones, as Android would. */
    private fun follow() {
        val a = app ?: return
        val was = stack.lastOrNull()
        stack.filter { it.get().isFinishing }.forEach { stack.remove(it); end(it) }
        if (stack.lastOrNull() !== was) stack.lastOrNull()?.let { it.restart(); it.resume() }
        while (true) {
            val i = shadowOf(a).nextStartedActivity ?: break
            if (i.component?.packageName != a.packageName) { outside.add(i); continue }
            val cls = Class.forName(i.component!!.className).asSubclass(Activity::class.java)
            stack.lastOrNull()?.let { it.pause().stop() }
            stack.add(Robolectric.buildActivity(cls, i).setup())
        }
    }

    /** Android's back key on the top activity. */
    fun back() { top.onBackPressed(); idle(60) }

    /** The root views of every window (the activity, its dialogs, popups), bottom first. */
    fun roots(): List<View> {
        val g = WindowManagerGlobal::class.java
        @Suppress("UNCHECKED_CAST")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        // Windows of the activities below the top one are hidden, as on a device.
        val below = stack.dropLast(1).map { it.get().window.decorView }.toSet()
        return views.filter { it.isShown && it !in below }
    }

    private fun all(v: View, out: MutableList<View> = ArrayList()): List<View> {
        if (!v.isShown) return out
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) all(v.getChildAt(i), out)
        return out
    }

    /** Every text on screen, top window last. */
    fun texts(): List<String> = roots().flatMap { r -> all(r).mapNotNull { v ->
        (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: v.contentDescription?.toString() } }

    /** The view showing text (exact, else contained), in the top window first. */
    fun find(text: String): View? {
        val vs = roots().reversed().flatMap { all(it) }
        fun t(v: View) = ((v as? TextView)?.let { it.text.ifEmpty { it.hint } }?.takeIf { it.isNotEmpty() }
            ?: v.contentDescription ?: "").toString()
        return vs.firstOrNull { t(it) == text } ?: vs.firstOrNull { t(it).contains(text) }
    }

    /** Taps the view showing text (or the row holding it), then lets 100 ms pass. */
    fun click(text: String, long: Boolean = false) {
        var v: View = find(text) ?: return clickItem(text)
        while (true) {
            val p = v.parent
            if (p is AdapterView<*>) {
                val pos = p.getPositionForView(v)
                if (long) p.onItemLongClickListener?.onItemLongClick(p, v, pos, p.getItemIdAtPosition(pos))
                else p.performItemClick(v, pos, p.getItemIdAtPosition(pos))
                break
            }
            if ((if (long) v.isLongClickable else v.isClickable) || p !is View) {
                if (long) v.performLongClick() else v.performClick(); break
            }
            v = p
        }
        idle()
    }

    // A list row that is not laid out (below the window's height): picked through its adapter.
    private fun clickItem(text: String) {
        for (l in roots().reversed().flatMap { all(it) }.filterIsInstance<AdapterView<*>>())
            for (i in 0 until l.count) {
                val item = l.getItemAtPosition(i)
                if (((item as? Row)?.text ?: item.toString()) == text) {
                    l.performItemClick(null, i, l.getItemIdAtPosition(i)); idle(); return
                }
            }
        error("no view shows \"$text\"; on screen: ${texts()}")
    }

    /** Picks the options-menu item with this title (exact, else the first that starts with it), as the action bar would. */
    fun menu(title: String) {
        val m = android.widget.PopupMenu(top, top.window.decorView).menu
        top.onCreateOptionsMenu(m); top.onPrepareOptionsMenu(m)
        val items = (0 until m.size()).map { m.getItem(it) }
        val item = items.firstOrNull { it.title.toString() == title } ?: items.firstOrNull { it.title.toString().startsWith(title) }
            ?: error("no menu item \"$title\"")
        top.onOptionsItemSelected(item); idle()
    }

    /** Draws every window into target/screens/name.png (needs @GraphicsMode(NATIVE)). */
    fun screenshot(name: String): File {
        val rs = roots()
        val bm = Bitmap.createBitmap(rs.maxOf { it.width }, rs.maxOf { it.height }, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        for (r in rs) {
            val at = IntArray(2).also { r.getLocationOnScreen(it) }
            if (r !== rs.first()) c.drawColor(Color.argb(120, 0, 0, 0))
            c.save(); c.translate(at[0].toFloat(), at[1].toFloat()); r.draw(c); c.restore()
        }
        val f = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
