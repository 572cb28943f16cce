/*
 * Drives the app's screens under Robolectric with native graphics, using Host calls to launch
 * activities, click labelled views, go back, idle and take screenshots. Each test checks what the
 * screen shows, and where a screen acts on something it also checks the resulting files,
 * preferences, sound pool plays or service state. Preferences are written before a screen is
 * launched because they only take effect when the screen is created. Tests that need a server
 * first call session(), which connects through TTService and polls until the login completes.
 * tearDown finishes the host after every test, so no screen carries over into the next test.
 */
package org.telnovio.teamtalkgo

import android.app.Activity
import android.content.Intent
import android.media.SoundPool
import android.net.Uri
import android.view.KeyEvent
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import dk.bearware.ServerProperties
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.Sounds
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.ui.*

/** The screens open and show their content, their dialogs open from their buttons. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    // A getter, so every use asks Robolectric for the application of the test that is running now.
    private val app get() = RuntimeEnvironment.getApplication()
    // Builds a new Prefs over the application on every access, so nothing read earlier is cached
    // across edits.
    private val prefs get() = Prefs(app)

    // Finishing the host after each test means the next launch does not find this test's screens
    // still open.
    @After fun tearDown() = Host.finish()

    // Each text only has to be a substring of some text on screen. The failure message lists every
    // text that was found, which makes a renamed label easy to spot.
    private fun shows(vararg text: String) = text.forEach { t ->
        assertTrue("\"$t\" not on screen: ${Host.texts()}", Host.texts().any { it.contains(t) }) }
    // Returns the most recent dialog Robolectric saw, or null if there is none or it is not an
    // AlertDialog. It may already have been dismissed.
    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog
    // Idles after dismissing so the screen handles the dismissal before the next lookup. Does
    // nothing when there is no dialog.
    private fun closeDialog() { dialog()?.dismiss(); Host.idle() }

    /** Connects as admin to the SDK's in-process server and returns the logged-in session. */
    private fun session(): Session {
        // Logs in to localhost with the admin account.
        TTService.connectTo(app, ServerEntry(name = "Local", host = "localhost", username = "admin", password = "admin"), false)
        // The safe-call chain tolerates the service or its session not existing yet while polling.
        // If the login never completes, until returns false and the assertion fails the test.
        assertTrue(Host.until { Host.svc?.activeSession?.state == Session.State.LOGGED_IN })
        // The !! operators cannot fail here, because the wait above only passes once both the
        // service and its session exist.
        return Host.svc!!.activeSession!!
    }

    @Test fun serverListShowsItsPartsAndOpensHelp() {
        // Marks the Telegram prompt as already asked, so it does not cover the list. The next test
        // covers the prompt itself.
        prefs.edit { putBoolean("telegram_asked", true) }
        Host.launch(ServerListActivity::class.java)
        // Shows a count of 0 because the test's fresh preferences hold no saved servers.
        shows("My servers (0)", "No saved servers yet", "Add server", "Music bots", "Sort")
        Host.screenshot("server_list")
        Host.menu("How to use")
        assertTrue(Host.top is HelpActivity)
        shows("How to use", "Talking", "Press the Talk button")
        Host.screenshot("help")
    }

    @Test fun telegramGroupIsAskedOnceAndOpens() {
        // telegram_asked is not set here, so the prompt appears on the first launch.
        Host.launch(ServerListActivity::class.java)
        shows("Telegram group", "Join")
        closeDialog()
        Host.finish()
        // The second launch must not ask again, which shows that the first showing was recorded.
        val again = Host.launch(ServerListActivity::class.java)
        assertNull(Host.find("Telegram group"))
        // Without idling: the host would take the started intent.
        shadowOf(again).clickMenuItem(12)
        // Takes the intent that the menu item started from the application's shadow and checks
        // that it is a web link to view.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https", view.data?.scheme)
        assertTrue(view.data.toString().contains(".example"))
    }

    @Test fun settingsPagesOpenAndThemeAndTextSizeApply() {
        // Stored as they are, so that the Display page's defaults change nothing (a change recreates the screen).
        prefs.edit { putString("theme", "dark"); putString("text_size", "normal"); putString("tabs_on_top", "true") }
        Host.launch(SettingsActivity::class.java)
        shows("Settings", "Profile", "Talk button")
        // A row that each page shows.
        val rows = mapOf("Profile" to "Status message", "Phone audio stream" to "Stream source",
            "Connection and servers" to "Join the root channel after connecting", "Auto away" to "Status message while away",
            "Display" to "Theme", "Talk button" to "Headset button is the Talk button", "Microphone" to "Stereo microphone",
            "Speakers" to "Speaker volume", "Sounds" to "Sound themes", "Speech" to "Speak events with",
            "Messages and chat history" to "Vibrate on a private message", "Phone calls and quiet hours" to "during phone calls",
            "Recording" to "Recording format", "Subscriptions for new users" to "Channel messages",
            "About and updates" to "Check for updates when the app starts")
        // Only the middle element of each page triple is used. getValue throws for a title missing
        // from rows, so any new page also needs an entry in the map.
        for ((_, title, _) in SettingsActivity.Frag.PAGES) {
            Host.click(title)
            shows(rows.getValue(title))
            // Going back returns to the page list, so the next title can be clicked.
            Host.back()
        }
        Host.click("Display")
        Host.screenshot("settings_display")
        Host.finish()
        // Light theme and huge text are stored before a new list is launched, because they apply
        // only when a screen is created.
        prefs.edit { putString("theme", "light"); putString("text_size", "huge"); putBoolean("telegram_asked", true) }
        val a = Host.launch(ServerListActivity::class.java)
        val bg = themeColor(a, android.R.attr.colorBackground)
        // Treats a background luminance above one half as light.
        assertTrue("light background", android.graphics.Color.luminance(bg) > 0.5f)
        // Huge text is expected to be 24 sp, so the pixel size is 24 × scaledDensity, allowing
        // half a pixel of rounding.
        assertEquals(24f * a.resources.displayMetrics.scaledDensity, (Host.find("Search servers by name") as TextView).textSize, 0.5f)
        Host.screenshot("server_list_light_huge")
    }

    @Test fun soundThemesCreateUseEditRenameImportDelete() {
        // Starting the service and idling lets it be created, so Host.svc and its sounds exist.
        app.startForegroundService(Intent(app, TTService::class.java)); Host.idle()
        val sounds = Host.svc!!.sounds
        // Reads the private pool field of Sounds by reflection. Being a lambda, it reads the field
        // again on each call and so also sees a pool that was replaced later.
        val pool = { shadowOf(Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(sounds) as SoundPool) }
        val dir = Sounds.themesDir(app)
        // Answers the last activity started for a result with RESULT_OK and a file Uri, the way a
        // file picker would.
        fun pick(f: File) { shadowOf(Host.top).receiveResult(shadowOf(Host.top).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))); Host.idle() }
        // When a name is given, ok first replaces the text of the EditText currently showing was,
        // then presses the dialog's positive button.
        fun ok(was: String = "", name: String = "") { if (name != "") (Host.find(was) as EditText).setText(name)
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle() }
        Host.launch(SoundThemesActivity::class.java)
        shows("Built-in sounds, active", "Create", "Import ZIP")
        Host.click("Built-in sounds"); Host.click("Copy into a new theme")
        // Accepting the copy dialog unchanged keeps its offered name, "My theme". The next checks
        // show the built-in sounds were written into that folder.
        shows("Copy theme"); ok()
        shows("My theme")
        assertTrue(File(dir, "My theme/user_join.ogg").isFile)
        Host.screenshot("sound_themes")
        // A new theme opens for editing; an event gets a picked file, which plays at once and from its menu.
        Host.click("Create"); shows("New sound theme"); ok("My theme", "Beeps")
        shows("User joined the channel: built-in sound")
        // 64 bytes holding 0..63. The content only has to be recognisable after the copy.
        val wav = File(app.cacheDir, "join.wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        Host.click("User joined the channel: built-in sound"); Host.click("Choose a sound file"); pick(wav)
        // The picked .wav is stored under the event's name with an .ogg extension, and it must
        // match byte for byte.
        val mine = File(dir, "Beeps/user_join.ogg")
        assertTrue(mine.readBytes().contentEquals(wav.readBytes()))
        shows("User joined the channel: user_join.ogg")
        // Reporting the load as complete lets the app's play happen, which the shadow pool then
        // records.
        pool().notifyPathLoaded(mine.absolutePath, true)
        assertTrue(pool().wasPathPlayed(mine.absolutePath))
        // Clearing the recorded plays means the next check proves that the menu's Play played the
        // file again.
        pool().clearPlayed()
        Host.click("User joined the channel: user_join.ogg"); Host.click("Play")
        pool().notifyPathLoaded(mine.absolutePath, true)
        assertTrue(pool().wasPathPlayed(mine.absolutePath))
        Host.back()
        // Used, the service's sounds play its file; renamed, it stays in use.
        Host.click("Beeps"); Host.click("Use")
        shows("Beeps, active")
        // Playing the event through the service's own Sounds must use the active theme's file.
        sounds.play("user_join", true)
        assertTrue(pool().getPathPlaybacks(mine.absolutePath).isNotEmpty())
        Host.click("Beeps, active"); Host.click("Rename"); ok("Beeps", "Chimes")
        shows("Chimes, active")
        // Renaming the active theme also updates the stored theme name and the file path that
        // Sounds resolves.
        assertEquals("Chimes", prefs.soundTheme)
        assertEquals(File(dir, "Chimes/user_join.ogg"), sounds.themeFile("Chimes", "user_join"))
        // A zip's sounds named after events become a theme; other entries are skipped.
        val zip = File(app.cacheDir, "Retro.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for (n in listOf("Retro/user_left.wav", "notes.txt")) { z.putNextEntry(ZipEntry(n)); z.write(n.toByteArray()) } }
        Host.click("Import ZIP"); pick(zip)
        // A file Uri has no display name, so the theme takes the fallback name.
        assertEquals(listOf("user_left.wav"), File(dir, "Imported").list()!!.toList())
        shows("Imported")
        // A zip of the same name without sounds leaves that theme as it was; one that breaks off says so
        // and keeps only its whole sounds.
        ZipOutputStream(zip.outputStream()).use { z -> z.putNextEntry(ZipEntry("notes.txt")) }
        Host.click("Import ZIP"); pick(zip)
        assertEquals(listOf("user_left.wav"), File(dir, "Imported").list()!!.toList())
        closeDialog()
        // Two 20000-byte entries of seeded random bytes, which are repeatable and barely compress.
        ZipOutputStream(zip.outputStream()).use { z -> for (n in listOf("user_join.wav", "logged_on.wav")) {
            z.putNextEntry(ZipEntry(n)); z.write(ByteArray(20000).also(java.util.Random(1)::nextBytes)) } }
        // Cutting the file to 30000 bytes leaves the first entry whole (about 20000 bytes plus its
        // header) and breaks off the second. So user_join.wav is added, logged_on.wav is lost, and
        // user_left.wav stays.
        zip.writeBytes(zip.readBytes().copyOf(30000))
        Host.click("Import ZIP"); pick(zip)
        shows("The archive could not be read", "Imported Imported with 1 sounds")
        assertEquals(setOf("user_left.wav", "user_join.wav"), File(dir, "Imported").list()!!.toSet())
        closeDialog()
        // Deleting the active theme goes back to the built-in sounds.
        Host.click("Chimes, active"); Host.click("Delete"); ok()
        assertFalse(File(dir, "Chimes").exists())
        shows("Built-in sounds, active")
        assertEquals("", prefs.soundTheme)
    }

    @Test fun botEditShowsItsFormAndSlider() {
        Host.launch(BotEditActivity::class.java)
        shows("Add bot", "The bot", "Bot name (shown in the channel)", "Music Bot", "Also save this server to My servers")
        // The row's label carries the current value, 30.
        Host.click("Default volume (30)")
        shows("Default volume", "30%")
        // The last root is the dialog's window. single() fails unless the dialog holds exactly one
        // slider.
        val bar = Host.roots().last().seekBars().single()
        // D-pad right raises the progress by the bar's key step.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        Host.screenshot("bot_slider")
        closeDialog()
        // After the dialog closes, the row's label shows the new value.
        shows("Default volume (${bar.progress})")
        assertTrue(bar.progress > 30)
    }

    @Test fun sessionScreensShowTheSession() {
        val s = session()
        val me = s.myId
        // The longer idles give the server's replies time to fill the screen before anything is
        // checked.
        Host.launch(AccountsActivity::class.java, AccountsActivity.intent(app, s.sid)); Host.idle(300)
        shows("User accounts", "admin, administrator")
        Host.click("Sort")
        shows("Sort accounts by", "Last login")
        closeDialog()
        Host.launch(OnlineUsersActivity::class.java, OnlineUsersActivity.intent(app, s.sid)); Host.idle(300)
        shows("Online users (1)", "username admin")
        // A log setting that the form has no switch for is kept when the form is saved.
        val props = { ServerProperties().also { s.tt.getServerProperties(it) } }
        // Sets a log flag bit that the form has no switch for, before the form is opened.
        s.tt.doUpdateServer(props().apply { uServerLogEvents = uServerLogEvents or 16384 }); Host.idle(300)
        Host.launch(ServerPropsActivity::class.java, ServerPropsActivity.intent(app, s.sid)); Host.idle(300)
        shows("Server properties", "General", "Logging and saving")
        Host.click("Save"); Host.idle(300)
        // The bit is still set after Save, so the form saved the value it loaded and not only its
        // own switches.
        assertTrue(props().uServerLogEvents and 16384 != 0)
        Host.launch(BansActivity::class.java, BansActivity.intent(app, s.sid, 0)); Host.idle(300)
        shows("Banned users", "Ban an IP address")
        Host.click("Ban an IP address")
        shows("Ban IP address")
        closeDialog()
        Host.launch(UserActivity::class.java, UserActivity.intent(app, s.sid, me)); Host.idle(300)
        // Connecting to localhost makes the user's address 127.0.0.1.
        shows("Information", "Username: admin", "IP address: 127.0.0.1")
        Host.screenshot("user")
        // An empty account name opens the form for adding a new account.
        Host.launch(AccountEditActivity::class.java, AccountEditActivity.intent(app, s.sid, "")); Host.idle(300)
        shows("Add user account", "Basic information", "User rights")
        Host.launch(ChannelEditActivity::class.java, ChannelEditActivity.intent(app, s.sid, 0, s.tt.rootChannelID)); Host.idle(300)
        shows("Create channel", "Channel type")
        Host.launch(RecordingsActivity::class.java); Host.idle(300)
        shows("My recordings", "No recordings yet")
    }

    @Test fun volumeDownKeyTalksAndStreamVolumesApply() {
        val s = session()
        val svc = Host.svc!!
        prefs.edit { putBoolean("volume_key_ptt", true) }
        val a = Host.launch(MainActivity::class.java)
        // Sends a volume-down event to the activity's own key handlers and returns whether the
        // event was consumed.
        fun key(action: Int) = KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN).let {
            if (action == KeyEvent.ACTION_DOWN) a.onKeyDown(it.keyCode, it) else a.onKeyUp(it.keyCode, it) }
        // In the default mode, one press and release starts transmitting and a second one stops
        // it.
        assertTrue(key(KeyEvent.ACTION_DOWN)); key(KeyEvent.ACTION_UP)
        assertTrue(svc.isTransmitting(s))
        key(KeyEvent.ACTION_DOWN); key(KeyEvent.ACTION_UP)
        assertFalse(svc.isTransmitting(s))
        // In hold mode, transmitting lasts only while the key is down.
        prefs.edit { putString("ptt_mode", "hold") }
        key(KeyEvent.ACTION_DOWN)
        assertTrue(svc.isTransmitting(s))
        key(KeyEvent.ACTION_UP)
        assertFalse(svc.isTransmitting(s))
        prefs.edit { putBoolean("volume_key_ptt", false) }
        // With the preference off, the activity no longer consumes the key.
        assertFalse(key(KeyEvent.ACTION_DOWN))

        Host.click("Stream")
        // Finds the stream slider by its content description among all sliders in the window.
        val bar = Host.top.window.decorView.seekBars().first { it.contentDescription == "Stream volume" }
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // The service's media volume follows the slider at once.
        assertEquals(bar.progress, svc.media.volume)
        assertTrue(svc.media.volume > 30)
        shows("${bar.progress}%")
        Host.screenshot("main_stream")
        // The service's front screen is the activity now on top.
        assertSame(Host.top, svc.front)
    }
}

/**
 * Collects sliders depth-first in child order. A view that is neither a SeekBar nor a ViewGroup
 * adds nothing.
 */
private fun android.view.View.seekBars(): List<SeekBar> =
    if (this is SeekBar) listOf(this) else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).seekBars() } } ?: emptyList()
