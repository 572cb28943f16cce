/*
 * Checks for updates against update.properties in the Web rule's folder, then downloads the named
 * file, verifies it and hands it to the installer. Tests rewrite the served files before a check,
 * and freshStart runs before each launch so Updater checks again in the same process. Intents read
 * from Host.outside show what the app started, either the installer or the Settings page for
 * install permission.
 */
package org.telnovio.teamtalkgo

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.telnovio.teamtalkgo.ui.ServerListActivity

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val web = Web()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The file the offer names; the sample data already offers 1.5.0, which tests without offer()
     * rely on.
     */
    private val apk get() = File(web.dir, "updates/app-1.5.0.apk")

    @After fun tearDown() = Host.finish()

    /**
     * The updater reads three lines: the version, the notes shown with the offer, and the file
     * name.
     */
    private fun offer(version: String) =
        File(web.dir, "updates/update.properties").writeText("version=$version\nnotes=Faster joins.\nfile=${apk.name}\n")

    private fun checkFinds(version: String) {
        // Resets the run state first, so each call checks anew.
        freshStart()
        Host.launch(ServerListActivity::class.java)
        Host.menu("Check for updates")
        assertTrue(Host.until { Host.texts().contains("Update available: $version") })
    }

    @Test fun checkDownloadsVerifiesAndHandsToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // 70000 bytes of a repeating pattern, written before the offer.
        apk.writeBytes(ByteArray(70000) { (it * 7).toByte() })
        offer("1.5.0")
        checkFinds("1.5.0")
        assertTrue(Host.texts().contains("Faster joins."))
        Host.click("Download and install")
        // The handoff comes later, after the download and the check.
        assertTrue(Host.until { Host.outside.isNotEmpty() })
        val i = Host.outside.single()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The file goes out through the app's files provider with read permission granted.
        assertEquals("org.telnovio.teamtalkgo.files", i.data!!.authority)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // What the installer can read equals the served file byte for byte.
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(i.data!!)!!.use { it.readBytes() })
    }

    @Test fun refusesAFileWhoseHashDiffersAndAsksForTheInstallPermission() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        checkFinds("1.5.0")
        // Changing the file after the check makes its hash differ from the one read.
        apk.writeText("changed after the manifest was read")
        Host.click("Download and install")
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast() == "The update could not be downloaded." })
        // No intent left the app.
        assertEquals(emptyList<Intent>(), Host.outside)
        // Without the install permission the user is sent to Settings and nothing is fetched.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Removes any cached download so the check below shows whether anything was fetched.
        File(app.cacheDir, "update.apk").delete()
        Host.menu("Check for updates")
        // Waits for exactly one offer text on screen.
        assertTrue(Host.until { Host.texts().count { it == "Update available: 1.5.0" } == 1 })
        Host.click("Download and install")
        val i = Host.outside.single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:org.telnovio.teamtalkgo", i.action to i.dataString)
        // Leaves time for any background download before checking.
        Thread.sleep(300)
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test fun versionsCompareAsNumbers() {
        offer("1.4.2")
        freshStart()
        Host.launch(ServerListActivity::class.java)
        Host.menu("Check for updates")
        // 1.4.2 counts as not newer than the installed version.
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast()?.endsWith(" is up to date.") == true })
        offer("1.4.10")
        Host.menu("Check for updates")
        // 1.4.10 counts as newer: part by part 10 > 2, although as text "1.4.10" sorts before
        // "1.4.2".
        assertTrue(Host.until { Host.texts().contains("Update available: 1.4.10") })
    }

    @Test fun quietCheckAtStartShowsOnlyAFoundUpdate() {
        freshStart(checkUpdates = true)
        Host.launch(ServerListActivity::class.java)
        // With check_updates on, the check at start shows the offer unasked.
        assertTrue(Host.until { Host.texts().contains("Update available: 1.5.0") })
        Host.click("Later")
        // The server is stopped so the next check at start fails.
        web.stop(); Host.finish()
        freshStart(checkUpdates = true)
        Host.launch(ServerListActivity::class.java)
        Host.idle(1000)
        // A failed quiet check shows no toast.
        assertNull(ShadowToast.getLatestToast())
    }
}
