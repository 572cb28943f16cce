/*
 * The Telegram group for reports and suggestions: asked about once per install, on the first
 * launch of the server list, and opened from its menu.
 */
package org.telnovio.teamtalkgo.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.telnovio.teamtalkgo.R

object TelegramGroup {
    // The group's address is not published; a placeholder in the style of the other addresses.
    const val URL = "https://telegram-group.example/voice-chat"
    private const val ASKED = "telegram_asked"

    /** Asks once; the flag is set before the dialog, so a dismissed dialog is not shown again. */
    fun askOnce(a: Activity, sp: SharedPreferences) {
        if (sp.getBoolean(ASKED, false)) return
        sp.edit().putBoolean(ASKED, true).apply()
        MaterialAlertDialogBuilder(a).setTitle("Telegram group")
            .setMessage("Join the ${a.getString(R.string.app_name)} group on Telegram to report problems and suggest ideas? It is also in the menu.")
            .setPositiveButton("Join") { _, _ -> open(a) }.setNegativeButton("Not now", null).show()
    }

    fun open(a: Activity) {
        try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(URL))) }
        catch (e: ActivityNotFoundException) { say(a, "No app can open the link.") }
    }
}
