/*
 * Persists the list of BotEntry objects as a JSON array in bots.json in the app's files directory.
 * Each change reloads the whole file, edits the list in memory and saves it back, matching entries
 * by id.
 */
package org.telnovio.teamtalkgo.data

import android.content.Context
import java.io.File
import org.json.JSONArray

class BotStore(private val ctx: Context) {
    private val file: File get() = File(ctx.filesDir, "bots.json")

    fun load(): MutableList<BotEntry> {
        // Any read or parse failure, including a missing file on first run or one malformed
        // element, yields an empty list.
        return try {
            val arr = JSONArray(file.readText())
            MutableList(arr.length()) { i -> BotEntry.fromJson(arr.getJSONObject(i)) }
        } catch (_: Exception) { mutableListOf() }
    }

    fun save(list: List<BotEntry>) {
        val arr = JSONArray().apply { list.forEach { put(it.toJson()) } }
        // Write to a temporary file first, then move it over the real one
        val tmp = File(ctx.filesDir, "bots.json.tmp")
        // Indents with one space per nesting level.
        tmp.writeText(arr.toString(1))
        tmp.renameTo(file)
    }

    fun addOrReplace(e: BotEntry) {
        val all = load()
        val i = all.indexOfFirst { it.id == e.id }
        // Replacing in place keeps the list order, and a new id is appended at the end.
        if (i >= 0) all[i] = e else all.add(e)
        save(all)
    }

    fun remove(e: BotEntry) {
        val all = load()
        // Removes every entry with that id, duplicates included; an unknown id still rewrites the
        // file unchanged.
        all.removeAll { it.id == e.id }
        save(all)
    }

    /**
     * Reads and parses the whole file on each call.
     */
    fun get(id: String): BotEntry? = load().firstOrNull { it.id == id }
}
