/*
 * Keeps the user's saved server list as a JSON array in the app's files directory, and fetches
 * public and join-code server lists over HTTP. Every change method loads the whole file, edits the
 * list in memory and writes it back, so no list is held between calls. The network fetches go
 * through httpGet and pass the XML reply to ServerFormats.parseXml.
 */
package org.telnovio.teamtalkgo.data

import android.content.Context
import dk.bearware.TeamTalkBase
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.xml.parsers.ParserConfigurationException
import org.json.JSONArray
import org.xml.sax.SAXException

class ServerStore(private val ctx: Context) {

    /**
     * The file lives in the app's private files directory, and save writes its temporary file next
     * to it before the rename.
     */
    private val file get() = File(ctx.filesDir, "servers.json")

    /**
     * A missing file, unreadable text or malformed JSON all give an empty list rather than an
     * error.
     */
    fun load(): MutableList<ServerEntry> = try {
        val arr = JSONArray(file.readText())
        // An entry that is not an object is skipped, so the others are kept when the list is saved.
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ServerEntry::fromJson) }.toMutableList()
    } catch (_: Exception) {
        mutableListOf()
    }

    fun save(list: List<ServerEntry>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        // atomic write: tmp + rename
        val tmp = File(ctx.filesDir, "servers.json.tmp")
        // Indented by one space per level.
        tmp.writeText(arr.toString(1))
        tmp.renameTo(file)
    }

    /** Adds the entry as saved, or replaces the one matching old by key and name. */
    fun addOrReplace(e: ServerEntry, old: ServerEntry? = null) {
        val list = load()
        // Without old, or when old is no longer in the file, the entry is appended instead of
        // replacing anything.
        val idx = if (old != null)
            list.indexOfFirst { it.key == old.key && it.name == old.name }
        else -1
        // Sets the listing so that an entry taken from a public list is stored as a saved one.
        e.listing = "saved"
        if (idx >= 0) list[idx] = e else list.add(e)
        save(list)
    }

    fun remove(e: ServerEntry) {
        val list = load()
        // Removes every entry that matches both key and name, so duplicates are removed together.
        list.removeAll { it.key == e.key && it.name == e.name }
        save(list)
    }

    /** Remember last joined channel for every saved server with this key. */
    fun rememberChannel(key: String, path: String, password: String) {
        val list = load()
        var changed = false
        for (s in list) if (s.key == key) { s.lastChannel = path; s.lastChannelPassword = password; changed = true }
        // The file is rewritten only if at least one entry had this key.
        if (changed) save(list)
    }

    companion object {
        private const val TT_VERSION = "1.4.2"
        private fun args(): String {
            // Throwable is caught so that a failure to reach the native library, such as a link
            // error, still yields a version string.
            val ver = try { TeamTalkBase.getVersion() } catch (_: Throwable) { "5.23" }
            return "client=TeamTalkGo&version=$TT_VERSION&dllversion=$ver&os=Android"
        }

        @Throws(IOException::class)
        fun httpGet(url: String, timeoutMs: Int = 15000): String {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("User-Agent", "TeamTalkGo/$TT_VERSION (Android)")
            conn.instanceFollowRedirects = true
            try {
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                return conn.inputStream.bufferedReader().readText()
            } finally {
                conn.disconnect()
            }
        }

        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        fun fetchPublic(official: Boolean, unofficial: Boolean): List<ServerEntry> {
            // The two flags are sent as 1 or 0, next to the client details from args().
            val url = "https://www.bearware.dk/teamtalk/tt5servers.php?${args()}&official=${if (official) 1 else 0}&unofficial=${if (unofficial) 1 else 0}"
            return ServerFormats.parseXml(httpGet(url))
        }

        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        fun fetchJoinCode(code: String): ServerEntry? {
            // The code is trimmed and URL-encoded before it is placed in the query.
            val url = "https://www.bearware.dk/teamtalk/tt5servers.php?action=joincode&joincode=" +
                    "${URLEncoder.encode(code.trim(), "UTF-8")}&${args()}"
            // Returns null when the reply holds no host with an address.
            return ServerFormats.parseXml(httpGet(url)).firstOrNull()
        }
    }
}
