/*
 * Checks how crash reports travel: an uncaught error is saved to a file and posted on the next
 * start, Android exit records are reported once and only for faults, non-fatal errors are posted
 * once per place, and reports queued while offline are sent on a later start. The Web rule
 * receives the posted reports, and stopping or starting it switches the app between offline and
 * online. Host drives the activity and the main looper. Each test starts from freshStart() and
 * ends with Host.finish(), so no activity or service carries over.
 */
package org.telnovio.teamtalkgo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.telnovio.teamtalkgo.ui.ServerListActivity

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    /**
     * Rule that receives each posted report; stop() and start() switch the app between offline and
     * online.
     */
    @get:Rule val web = Web()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Directory where reports that could not be posted wait; the tests read its listing to see
     * what is queued.
     */
    private val queue get() = File(app.filesDir, "reports_to_send")

    @Before fun setUp() = freshStart()
    @After fun tearDown() = Host.finish()

    @Test fun crashIsSavedAndPostedOnTheNextStart() {
        // App.onCreate installed the handler; a thread dies of an uncaught error.
        thread(name = "worker") { throw IllegalStateException("boom") }.join()
        // The uncaught handler runs on the dying thread itself, so join() returns only after the
        // file has been written.
        assertTrue(File(app.filesDir, "last_error.txt").isFile)
        Host.launch(ServerListActivity::class.java)
        assertTrue(Host.until { Host.texts().contains("Report saved") })
        assertTrue(Host.texts().any { it.contains(" closed because of an error last time. A report was sent") })
        // single() also fails if the start posted the report twice.
        val r = web.reports().single()
        assertTrue(r, r.contains("X-ttgo-key: REPORT_KEY_PLACEHOLDER"))
        assertTrue(r, r.contains("Error:\nThread: worker\njava.lang.IllegalStateException: boom"))
        // Once the report is posted the saved file is removed, so a later start has nothing to
        // send.
        assertFalse(File(app.filesDir, "last_error.txt").exists())
    }

    @Test fun androidExitRecordsAreReportedOnceAndOnlyForFaults() {
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        val now = System.currentTimeMillis()
        fun exit(reason: Int, at: Long, what: String) = am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(reason).setTimestamp(at).setDescription(what).build())
        exit(ApplicationExitInfo.REASON_ANR, now - 2000, "input timed out")
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, now - 1000, "swiped away")
        // Only the ANR record is reported; the user-requested exit is left out, as the next
        // assertions show.
        assertTrue(CrashReport.check(app)!!.contains("A report was sent"))
        val r = web.reports().single()
        assertTrue(r, r.contains("Closed: not responding at ") && r.contains(": input timed out\n"))
        assertFalse(r, r.contains("swiped away"))
        // A second check over the same records returns null, so nothing is reported twice.
        assertNull(CrashReport.check(app))
        // Offline, the report is kept for later and the user is told so.
        web.stop()
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, now - 500, "SIGSEGV")
        // With the server stopped, check still returns a message, and the report stays in the
        // queue as exactly one file.
        assertTrue(CrashReport.check(app)!!.contains("It will be sent to Example Labs when you are online."))
        assertTrue(queue.listFiles()!!.single().readText().contains("Closed: native crash"))
    }

    @Test fun nonFatalErrorIsPostedOncePerPlace() {
        CrashReport.nonFatal("play", IOException("gone"))
        CrashReport.nonFatal("play", IOException("again"))
        CrashReport.nonFatal("record", IOException("full"))
        // There are three calls but only two places, so the second "play" error is dropped.
        assertTrue(Host.until { web.reports().size == 2 })
        // The extra time would let a late third report arrive, so the size check below shows that
        // none came.
        Host.idle(300)
        // sortedBy on a Boolean puts false first, so the play report is rs[0] and the record
        // report is rs[1].
        val rs = web.reports().sortedBy { it.contains("record") }
        assertEquals(2, rs.size)
        assertTrue(rs[0], rs[0].contains("Caught error in: play\njava.io.IOException: gone"))
        assertTrue(rs[1].contains("Caught error in: record"))
    }

    @Test fun reportsQueuedOfflineAreSentOnTheNextStart() {
        web.stop()
        CrashReport.nonFatal("upload", IOException("offline"))
        // Waits until the failed post has left exactly one queued file.
        assertTrue(Host.until { queue.list()?.size == 1 })
        web.start()
        (app as App).onCreate()
        assertTrue(Host.until { queue.list()!!.isEmpty() })
        assertTrue(web.reports().single().contains("Caught error in: upload"))
    }
}
