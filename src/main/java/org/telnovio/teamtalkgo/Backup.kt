/*
 * Export turns the whole preferences map into tagged JSON and writes it into a zip, followed by
 * whichever data files exist. Import reads that zip entry by entry and sends each one to a handler
 * chosen by its name. Settings go through one editor that is applied at the end, and files are
 * overwritten directly. Both directions catch every exception and return a user-facing message. On
 * import, counters decide both that message and whether the file counts as a backup at all.
 */
package org.telnovio.teamtalkgo

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.telnovio.teamtalkgo.tt.Sounds
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves and restores the app setup as one file: every setting, the saved server list, the radio
 * favourites, and any custom sound theme files. The format is a zip with the settings in one JSON
 * entry that is tagged with each value's type (a set of strings has to survive the round trip as a
 * set, not a list), the server and favourites files stored alongside, and the sound themes stored as
 * plain files under "themes/".
 */
object Backup {

    /**
     * Each name is used both as a zip entry name and as a file name under filesDir, so export and
     * import must use the same names.
     */
    private const val SERVERS = "servers.json"
    private const val FAVS = "radio_favorites.txt"
    private const val PREFS = "settings.json"

    /**
     * Writes a backup to [uri] and returns a message describing the result — no exception propagates;
     * a failure is reported in the returned message.
     */
    fun export(ctx: Context, uri: Uri): String = try {
        val all = Prefs(ctx).sp.all
        val envelope = JSONObject()
        for ((key, value) in all) {
            // Keys starting with "asked_" are not backed up.
            if (key.startsWith("asked_")) continue
            // Each value becomes a JSON object with a type tag, for example a set of "a" and "b"
            // becomes {"t":"s","v":["a","b"]}. Any type not listed falls back to tag "t", which
            // import restores as a string.
            val (tag, v) = when (value) {
                is Boolean -> "b" to value
                is Int -> "i" to value
                is Long -> "l" to value
                is Float -> "f" to value
                is String -> "t" to value
                is Set<*> -> "s" to JSONArray(value.toList())
                else -> "t" to value
            }
            envelope.put(key, JSONObject().put("t", tag).put("v", v))
        }
        // Mode "wt" truncates the target, so an older, longer file at this uri leaves no trailing
        // bytes. If the provider returns null, the !! throws, and the catch below turns that into
        // the failure message.
        ctx.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
            ZipOutputStream(out).use { zip ->
                zip.putEntry(PREFS, envelope.toString(1).toByteArray(Charsets.UTF_8))
                val servers = File(ctx.filesDir, SERVERS)
                if (servers.isFile) zip.putEntry(SERVERS, servers.readBytes())
                val favs = File(ctx.filesDir, FAVS)
                if (favs.isFile) zip.putEntry(FAVS, favs.readBytes())
                // Custom sound theme files live in their own folder; stored with paths relative to
                // it so they can be put back exactly where they came from.
                val themesDir = Sounds.themesDir(ctx)
                // walkTopDown also visits folders, so only files are stored, with '/' as the
                // separator in entry names.
                themesDir.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putEntry("themes/" + file.relativeTo(themesDir).path.replace('\\', '/'), file.readBytes())
                }
            }
        }
        "Backup saved."
    } catch (e: Exception) {
        "The backup could not be saved: ${e.message}"
    }

    /**
     * Entries must be written in this order: open the entry, write its bytes, then close it before
     * the next one.
     */
    private fun ZipOutputStream.putEntry(name: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(name))
        write(bytes)
        closeEntry()
    }

    /**
     * Restores a backup from [uri]. The returned message says what came back, or why nothing could
     * be read.
     */
    fun import(ctx: Context, uri: Uri): String = try {
        var settings = 0
        var servers = false
        var sounds = 0
        ctx.contentResolver.openInputStream(uri)!!.use { input ->
            ZipInputStream(input).use { zip ->
                while (true) {
                    // nextEntry returns null at the end of the archive, which ends the loop.
                    val entry = zip.nextEntry ?: break
                    // Never follow a name out of the app data folder (a crafted file asking for
                    // "../../something" must not be able to write there).
                    if (".." in entry.name) continue
                    when {
                        entry.name == PREFS -> {
                            // readBytes here reads only the current entry's data.
                            val env = JSONObject(String(zip.readBytes(), Charsets.UTF_8))
                            // Keys not in the backup are kept, because the editor is never
                            // cleared.
                            val ed = Prefs(ctx).sp.edit()
                            for (key in env.keys()) {
                                val item = env.getJSONObject(key)
                                // A value whose type does not match its tag makes the getter
                                // throw. That aborts the whole import before apply, although files
                                // written from earlier entries stay.
                                when (item.getString("t")) {
                                    "b" -> ed.putBoolean(key, item.getBoolean("v"))
                                    "i" -> ed.putInt(key, item.getInt("v"))
                                    "l" -> ed.putLong(key, item.getLong("v"))
                                    "f" -> ed.putFloat(key, item.getDouble("v").toFloat())
                                    "s" -> {
                                        val a = item.getJSONArray("v")
                                        // Duplicate strings collapse when the array is turned back
                                        // into a set.
                                        ed.putStringSet(key, (0 until a.length()).map { a.getString(it) }.toSet())
                                    }
                                    else -> ed.putString(key, item.getString("v"))
                                }
                                settings++
                            }
                            ed.apply()
                        }
                        entry.name == SERVERS -> {
                            File(ctx.filesDir, SERVERS).writeBytes(zip.readBytes())
                            servers = true
                        }
                        // Favourites are restored but not counted in the result.
                        entry.name == FAVS -> File(ctx.filesDir, FAVS).writeBytes(zip.readBytes())
                        entry.name.startsWith("themes/") && !entry.isDirectory -> {
                            val target = File(Sounds.themesDir(ctx), entry.name.removePrefix("themes/"))
                            target.parentFile?.mkdirs()
                            target.writeBytes(zip.readBytes())
                            sounds++
                        }
                    }
                }
            }
        }
        // Only settings or servers mark the file as a backup; favourites or theme files already
        // written are not removed. With 12 settings, servers and no sounds, the message reads
        // "Restored 12 settings, your servers."
        if (settings == 0 && !servers) {
            "This file is not a TeamTalk Go backup."
        } else {
            "Restored $settings settings" + (if (servers) ", your servers" else "") +
                (if (sounds > 0) " and $sounds theme sounds" else "") + "."
        }
    } catch (e: Exception) {
        "The backup could not be read: ${e.message}"
    }
}
