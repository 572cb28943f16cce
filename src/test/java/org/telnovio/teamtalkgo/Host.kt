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
    /** The activity on top. */
    val top: Activity get() = stack.last().get()

    /** Starts with this test's application; what an earlier test left goes away first. */
    private fun ready(): Application {
        val a = RuntimeEnvironment.getApplication()
        if (a !== app) { finish(); app = a; fresh(a) }
        return a
    }

    // A new service instance whose binder goes to every bind; it is created before a connection arrives.
    private fun fresh(a: Application) {
        ctl = Robolectric.buildService(TTService::class.java); created = false
        shadowOf(a).setComponentNameAndServiceForBindService(
            ComponentName(a, TTService::class.java), ctl!!.get().onBind(null))
    }

    /** Destroys the activities and the service (for @After, so no state reaches the next test). */
    fun finish() {
        stack.reversed().forEach { end(it) }
        stack.clear()
        if (created) runCatching { ctl?.destroy() }
        ctl = null; created = false; app = null
    }

    private fun end(c: ActivityController<*>) { runCatching { c.pause() }; runCatching { c.stop() }; runCatching { c.destroy() } }

    /** Creates the service once something started or bound it; destroys it once it stopped itself. */
    fun serve() {
        val a = ready()
        val s = svc
        if (s != null && shadowOf(s).isStoppedBySelf) { ctl!!.destroy(); fresh(a) }
        var asked = false
        while (true) {
            val i = shadowOf(a).nextStartedService ?: break
            if (i.component?.className == TTService::class.java.name) asked = true
        }
        if (asked && !created) { ctl!!.create(); created = true }
    }

    /** Lets ms of time pass, in 20 ms steps of the main looper, at the pace of the real clock. */
    fun idle(ms: Long = 100) {
        val t0 = System.nanoTime()
        var done = 0L
        while (done < ms) {
            serve()
            val step = minOf(20, ms - done)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            done += step
            val wait = done - (System.nanoTime() - t0) / 1_000_000
            if (wait > 0) Thread.sleep(wait)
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
            val name = i.component?.className ?: continue
            val cls = Class.forName(name).asSubclass(Activity::class.java)
            stack.lastOrNull()?.let { it.pause().stop() }
            stack.add(Robolectric.buildActivity(cls, i).setup())
        }
    }

    /** Android's back key on the top activity. */
    fun back() { top.onBackPressed(); idle(60) }

    /** The root views of every window (the activity, its dialogs, popups), bottom first. */
    fun roots(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val wm = g.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) as List<View>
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
        fun t(v: View) = (v as? TextView)?.let { (it.text.ifEmpty { it.hint ?: "" }).toString() }
            ?: v.contentDescription?.toString() ?: ""
        return vs.firstOrNull { t(it) == text } ?: vs.firstOrNull { t(it).contains(text) }
    }

    /** Taps the view showing text (or the row holding it), then lets 100 ms pass. */
    fun click(text: String, long: Boolean = false) {
        var v: View = find(text) ?: error("no view shows \"$text\"; on screen: ${texts()}")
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

    /** Picks an options-menu item: from the action bar, else through its overflow. */
    fun menu(title: String) { if (find(title) == null) click("More options"); click(title) }

    /** Draws every window into target/screens/name.png (needs @GraphicsMode(NATIVE)). */
    fun screenshot(name: String): File {
        val rs = roots()
        val w = rs.maxOf { it.rootView.width }; val h = rs.maxOf { it.rootView.height }
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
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
