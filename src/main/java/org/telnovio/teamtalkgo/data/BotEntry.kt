/*
 * Holds one bot's settings (server, admin names, volume, auto-start flag and favorite songs) and
 * converts them to and from org.json objects. fromJson skips blank entries and fills defaults for
 * missing fields. isAdmin matches a user against the stored admin names.
 */
package org.telnovio.teamtalkgo.data

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class BotEntry(
    var id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var server: ServerEntry = ServerEntry(),
    var admins: MutableList<String> = mutableListOf(),
    var volume: Int = 30,
    var autoStart: Boolean = true,
    var favorites: MutableList<Song> = mutableListOf()
) {
    data class Song(val title: String, val url: String)

    /**
     * Checks if a user is an admin — by username OR nickname (case-insensitive)
     */
    fun isAdmin(username: String?, nickname: String?): Boolean {
        /**
         * An empty admin list means nobody is an admin, not everybody.
         */
        if (admins.isEmpty()) return false
        /**
         * Trims and lowercases with the root locale so matching does not depend on the device
         * language; null becomes an empty string.
         */
        fun norm(s: String?): String = s?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val u = norm(username)
        val n = norm(nickname)
        return admins.any {
            val a = norm(it)
            // Blank admin entries are skipped; otherwise an empty admin name would match a user
            // whose nickname is null or blank.
            a.isNotEmpty() && (a == u || a == n)
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("server", server.toJson())
        put("admins", JSONArray(admins))
        put("volume", volume)
        // The key is spelled "autostart" in lowercase, and fromJson must read the same spelling.
        put("autostart", autoStart)
        put("favorites", JSONArray().apply {
            // Each song is stored with the short keys "t" for title and "u" for URL.
            favorites.forEach { put(JSONObject().put("t", it.title).put("u", it.url)) }
        })
    }

    companion object {
        fun fromJson(o: JSONObject): BotEntry {
            val a = o.optJSONArray("admins")
            val admins = mutableListOf<String>()
            // Blank admin names are dropped on load.
            if (a != null) for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let { admins.add(it) }

            val favs = mutableListOf<Song>()
            val favArr = o.optJSONArray("favorites")
            if (favArr != null) for (i in 0 until favArr.length()) {
                val x = favArr.optJSONObject(i) ?: continue
                val t = x.optString("t")
                val u = x.optString("u")
                // Entries without a URL are dropped, and a blank title falls back to the URL, so
                // {"u":"x"} loads as Song("x","x").
                if (u.isNotBlank()) favs.add(Song(t.ifBlank { u }, u))
            }

            // A missing or blank id gets a fresh random UUID, so such an entry gets a different id
            // on each load. Volume defaults to 30 and autostart to true, the same as the
            // constructor defaults.
            return BotEntry(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                name = o.optString("name"),
                server = o.optJSONObject("server")?.let { ServerEntry.fromJson(it) } ?: ServerEntry(),
                admins = admins,
                volume = o.optInt("volume", 30),
                autoStart = o.optBoolean("autostart", true),
                favorites = favs
            )
        }
    }
}
