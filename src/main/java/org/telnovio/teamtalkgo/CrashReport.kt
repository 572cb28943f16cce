/*
 * Collects crash evidence and sends it as plain-text reports by HTTP POST. install must run first:
 * it stores the Application that nonFatal needs, retries queued reports on a background thread,
 * and chains an uncaught-exception handler that writes the trace to last_error.txt. check, called
 * on a later start, merges that file with recent Android exit records, saves a public copy, posts
 * the report and queues it in reports_to_send if the post fails. A saved preference timestamp and
 * a per-run key set are the shared state that keep the same fault from being sent twice.
 */
package org.telnovio.teamtalkgo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import java.io.File
import java.net.HttpURLConnection

// Crash reporting. A report is sent for an uncaught error from an earlier
// run, for an exit Android recorded as a crash, native crash or freeze,
// and for errors passed to nonFatal. Reports carry the stack trace, a
// recent log and a small device summary.
object CrashReport {

    private const val URL = "https://crash-reports.example/submit.php"
    // Sent with each report in the X-TTGO-Key header.
    private const val KEY = "REPORT_KEY_PLACEHOLDER"
    /**
     * Preference holding the timestamp of the newest exit record already reported; exits at or
     * before it are skipped.
     */
    private const val KEY_LAST = "crash_checked_at"

    /**
     * Set by install; while it is null, nonFatal only logs and sends nothing.
     */
    private var app: android.app.Application? = null
    // Per-run cap and dedup, so a loop in a catch block can't flood the
    // endpoint.
    private val sentThisRun = HashSet<String>()

    // Call once at startup.
    fun install(ctx: Context) {
        app = ctx.applicationContext as? android.app.Application
        // Re-send reports that failed to go out earlier.
        Thread { sendPending(ctx.applicationContext) }.start()
        // The earlier handler is kept and called after the file is written, so whatever handled
        // uncaught errors before still runs.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // Written directly on the failing thread, before the earlier handler is called, so
                // the trace is on disk for check on the next start.
                File(ctx.filesDir, "last_error.txt")
                    .writeText("Thread: ${t.name}\n" + Log.getStackTraceString(e))
            } catch (ignored: Throwable) { }
            prev?.uncaughtException(t, e)
        }
    }

    // Report an error that happened but did not crash the app. Dedups by
    // location and exception type so one fault is not sent repeatedly.
    fun nonFatal(where: String, e: Throwable) {
        Log.e("TeamTalkGo", where, e)
        val appCtx = app ?: return
        // Example: nonFatal("play", IOException) gives the key "play:java.io.IOException". A
        // second call with the same pair is dropped, and so is any eleventh distinct key.
        val key = "$where:${e.javaClass.name}"
        // Locked because nonFatal can be called from several threads and HashSet has no locking of
        // its own.
        synchronized(sentThisRun) {
            if (key in sentThisRun || sentThisRun.size >= 10) return
            sentThisRun.add(key)
        }
        Thread {
            try {
                val text = header() + "Caught error in: $where\n" +
                    Log.getStackTraceString(e) + "\nLog:\n" + log(200)
                // An unsent report is queued and goes out through sendPending on the next install.
                if (!post(text)) keep(appCtx, text)
            } catch (ignored: Throwable) { }
        }.start()
    }

    // Reads any crash left by an earlier run (a Java crash, or an ANR /
    // native crash Android closed the app for). Returns a message to show
    // in a dialog, or null. It records the exits it saw so each crash is
    // only reported once, and it sends the report by itself when the
    // internet is there, with the file as a backup for the user.
    fun check(ctx: Context): String? = try { checkInner(ctx) } catch (ignored: Throwable) { null }

    private fun checkInner(ctx: Context): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Reads 0 on the first run, so every listed exit counts as new.
        val last = prefs.getLong(KEY_LAST, 0L)
        var newest = last
        val sb = StringBuilder()

        // Java crash caught by the handler above at the previous shutdown.
        val errFile = File(ctx.filesDir, "last_error.txt")
        if (errFile.isFile) {
            sb.append("Error:\n").append(errFile.readText()).append("\n")
            errFile.delete()
        }

        // Crashes, freezes, and native crashes Android knows about (ApplicationExitInfo).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // A null package means this app's own package, pid 0 matches any process, and at most
            // the 5 most recent records are returned.
            for (info in am?.getHistoricalProcessExitReasons(null, 0, 5).orEmpty()) {
                if (info.timestamp <= last) continue
                // Any other exit reason hits continue inside the when, so it adds no text and does
                // not move newest.
                val reason = when (info.reason) {
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
                    ApplicationExitInfo.REASON_CRASH -> "crash"
                    ApplicationExitInfo.REASON_ANR -> "not responding"
                    else -> continue
                }
                newest = maxOf(newest, info.timestamp)
                sb.append("Closed: ").append(reason)
                  .append(" at ").append(stamp(info.timestamp))
                  .append(": ").append(info.description ?: "").append("\n")
            }
        }

        // Remember what we have now reported, so it is not reported again.
        prefs.edit().putLong(KEY_LAST, maxOf(newest, last)).apply()

        if (sb.isEmpty()) return null

        // The header goes in front, then the last 600 log lines, three times the 200 lines that
        // nonFatal attaches.
        val report = sb.insert(0, header()).append("\nLog:\n").append(log(600)).toString()

        // Keep a copy for the user first, then send it automatically if
        // the internet is reachable.
        saveCopy(ctx, report)
        val sent = post(report)
        if (!sent) keep(ctx, report)
        return if (sent)
            "TeamTalk Go closed because of an error last time. A report was sent " +
            "to Example Labs by itself, and a copy was saved in Download, TeamTalk Go."
        else
            "TeamTalk Go closed because of an error last time. A report was saved " +
            "in Download, TeamTalk Go. It will be sent to Example Labs when you are online."
    }

    // App and device summary shown at the top of every report.
    private fun header(): String {
        return "TeamTalk Go 1.4.2" +
            ", Android " + Build.VERSION.RELEASE +
            ", " + Build.MANUFACTURER + " " + Build.MODEL + "\n\n"
    }

    private fun log(maxLines: Int): String = try {
        // -d dumps the log and exits, and -t keeps only the last n lines. stderr is merged into
        // the text, and any exception gives an empty log.
        val p = ProcessBuilder("logcat", "-d", "-t", maxLines.toString())
            .redirectErrorStream(true).start()
        p.inputStream.bufferedReader().readText()
    } catch (ignored: Exception) { "" }

    // Send one report; true if the server answered 200. The caller decides
    // whether to keep it for later on failure.
    private fun post(text: String): Boolean = try {
        val conn = java.net.URL(URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        conn.setRequestProperty("X-TTGO-Key", KEY)
        // The body is cut at 550000 characters before UTF-8 encoding, so non-ASCII text can come
        // to more bytes than that.
        conn.outputStream.use { it.write(text.take(550000).toByteArray(Charsets.UTF_8)) }
        // Only exactly 200 counts as sent. Any other code, other 2xx codes included, returns
        // false, and the caller then queues the report.
        val ok = conn.responseCode == HttpURLConnection.HTTP_OK
        conn.disconnect()
        ok
    } catch (ignored: Exception) { false }

    private fun pendingDir(ctx: Context): File = File(ctx.filesDir, "reports_to_send").apply { mkdirs() }

    // Save a report that could not be sent, for the next successful run.
    // Capped so a long offline period cannot fill the disk.
    private fun keep(ctx: Context, text: String) {
        try {
            val dir = pendingDir(ctx)
            // Once 20 files are waiting, new reports are dropped and older ones are not replaced.
            if ((dir.list()?.size ?: 0) >= 20) return
            // Names are millisecond times, so sorting by name in sendPending matches time order
            // while the numbers have the same number of digits.
            File(dir, System.currentTimeMillis().toString() + ".txt").writeText(text)
        } catch (ignored: Exception) {}
    }

    // Send any saved reports, oldest first. Stops at the first failure so
    // it retries when there is a connection again.
    private fun sendPending(ctx: Context) {
        try {
            val dir = pendingDir(ctx)
            // If the directory can't be listed (null), nothing is attempted.
            val files = dir.listFiles()?.sortedBy { it.name } ?: return
            for (f in files) {
                // Stopping at the first failure leaves every later file in place for the next
                // start.
                if (post(f.readText())) f.delete() else return
            }
        } catch (ignored: Exception) {}
    }

    // Save a copy of the report to the public Download/TeamTalk Go folder
    // (app-specific external storage before Android 10), so the user can
    // open, read or share it. Best-effort, never throws.
    private fun saveCopy(ctx: Context, text: String) {
        try {
            val stamp = java.text.SimpleDateFormat("yyyy-MM-dd HH-mm", java.util.Locale.US)
                .format(java.util.Date())
            val name = "TeamTalk Go report $stamp.txt"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(android.provider.MediaStore.Downloads.RELATIVE_PATH, "Download/TeamTalk Go")
                }
                val resolver = ctx.contentResolver
                val uri = resolver.insert(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
                resolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            } else {
                // Falls back to internal storage when external storage is unavailable, and a copy
                // there is not visible in Download.
                val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
                File(dir, name).writeText(text)
            }
        } catch (ignored: Exception) { /* copy is a bonus, never block the report */ }
    }

    /**
     * Uses the device's default time zone and a new formatter on each call.
     */
    private fun stamp(t: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date(t))
}
