/*
 * Checks a remote JSON manifest for a newer release and, when the user accepts, downloads the APK
 * into the cache directory and opens it with the system package installer. Network work runs on
 * background threads, and each UI step is posted back with runOnUiThread. checkQuietly and check
 * both go through run, which parses the manifest, compares versions with newer and shows a dialog
 * whose positive button calls download. download needs the install-unknown-apps permission and
 * stops after opening its settings screen if that permission is missing.
 */
package org.telnovio.teamtalkgo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.telnovio.teamtalkgo.data.ServerStore
import org.telnovio.teamtalkgo.ui.say
import org.json.JSONObject

/**
 * Checks the update manifest for a new APK release and, on approval,
 * downloads it and hands it to the system installer.
 *
 * The manifest:
 *   { "version": "<dotted version>", "url": "<apk url>",
 *     "sha256": "<hex, optional>", "notes": "<text>" }
 *
 * Installing needs the "allow this app to install unknown apps" permission;
 * the user is sent to that screen if it's missing.
 */
object Updater {
    const val MANIFEST = "https://updates.example/updates/teamtalk-go-android.json"

    /**
     * Lives for the whole process, since the object is a singleton. Only checkQuietly sets it, so
     * a manual check still runs after an automatic one.
     */
    private var checkedThisRun = false

    /** One automatic check per process. */
    fun checkQuietly(activity: Activity) {
        if (checkedThisRun) return
        checkedThisRun = true
        // silent suppresses the failure and up-to-date messages; a found update is still shown as
        // a dialog.
        run(activity, silent = true)
    }

    /** Always tells the user what happened, even "no update". */
    fun check(activity: Activity) {
        run(activity, silent = false)
    }

    /** Dotted-numeric compare of [remote] vs [local] ("1.1.0" vs "1.0.0"). */
    private fun newer(remote: String, local: String): Boolean {
        // Parts that are not numbers count as 0, so "1.2-beta" becomes [1, 0].
        val r = remote.split('.').map { it.toIntOrNull() ?: 0 }
        val l = local.split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.0" and "1" are equal. Parts are compared as
        // numbers, not text, so "1.10" beats "1.9" because 10 > 9.
        for (i in 0 until maxOf(r.size, l.size)) {
            val a = r.getOrElse(i) { 0 }
            val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        // Equal versions are not newer, so no dialog appears.
        return false
    }

    private fun run(activity: Activity, silent: Boolean) {
        thread {
            // Any failure, including a network error or a body that is not JSON, leaves manifest
            // null and is reported the same way.
            val manifest = try {
                JSONObject(ServerStore.httpGet(MANIFEST, 10000))
            } catch (e: Exception) {
                null
            }
            activity.runOnUiThread {
                // The check may finish after the user has left the screen; in that case no message
                // or dialog is shown on the finishing activity.
                if (activity.isFinishing) return@runOnUiThread
                if (manifest == null) {
                    if (!silent) say(activity, "Could not check for updates.")
                    return@runOnUiThread
                }
                val remote = manifest.optString("version")
                // A missing version field gives an empty string, which parses to [0] and so is
                // never newer. The local version is the literal passed here.
                if (!newer(remote, "1.4.2")) {
                    if (!silent) say(activity, "TeamTalk Go is up to date.")
                    return@runOnUiThread
                }
                val notes = manifest.optString("notes")
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Update available: $remote")
                    .setMessage(
                        if (notes.isBlank()) "A new version of TeamTalk Go is ready."
                        else notes
                    )
                    .setPositiveButton("Download and install") { _, _ ->
                        download(
                            activity,
                            manifest.optString("url"),
                            manifest.optString("sha256"),
                        )
                    }
                    .setNegativeButton("Later", null)
                    .show()
            }
        }
    }

    /** Fetch the APK, verify its checksum if the manifest advertised one,
     *  and launch the system installer. */
    private fun download(activity: Activity, url: String, sha256: String) {
        // Returns before any download starts; as the message says, the user must run the check
        // again after granting the permission.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            say(activity, "Allow TeamTalk Go to install updates, then choose Check for updates again.")
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            return
        }
        say(activity, "Downloading the update.")
        thread {
            // Uses a fixed file name in the cache directory, so each download overwrites the
            // previous one.
            val out = File(activity.cacheDir, "update.apk")
            val ok = try {
                val u = URL(url)
                // Without a checksum, only a download over https is accepted.
                if (sha256.isBlank() && !u.protocol.equals("https", ignoreCase = true)) {
                    false
                } else {
                    val c = (u.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 20000
                        readTimeout = 60000
                    }
                    // use closes both streams even when the copy throws; the exception then makes
                    // ok false.
                    c.inputStream.use { input ->
                        FileOutputStream(out).use { input.copyTo(it) }
                    }
                    // Hashes the whole file and renders each byte as two lowercase hex digits,
                    // matching the manifest's hex form.
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest(out.readBytes())
                        .joinToString("") { "%02x".format(it) }
                    // A blank checksum accepts the file, since the https rule above has already
                    // applied. A mismatch makes ok false, and the file is not installed.
                    sha256.isBlank() || digest.equals(sha256, ignoreCase = true)
                }
            } catch (e: Exception) {
                false
            }
            activity.runOnUiThread {
                if (!ok) {
                    say(activity, "The update could not be downloaded.")
                    return@runOnUiThread
                }
                // The authority must match a FileProvider declared for this package. A content URI
                // is used so the installer can read a file in the app's private cache.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.files",
                    out,
                )
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_ACTIVITY_NEW_TASK,
                        ),
                )
            }
        }
    }
}
