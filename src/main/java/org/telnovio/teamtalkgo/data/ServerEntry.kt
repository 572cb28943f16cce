/*
 * Holds one server profile (address, TLS material, login, channel choices and monitor mode) and
 * converts it to and from a JSONObject with short keys. Only the profile fields make the round
 * trip: listing, userCount, country, motd and serverName are never written, and fromJson always
 * marks the result as saved.
 */
package org.telnovio.teamtalkgo.data

import org.json.JSONObject

data class ServerEntry(
    var name: String = "",
    var host: String = "",
    var tcpPort: Int = 10333,
    var udpPort: Int = 10333,
    var encrypted: Boolean = false,
    var caCert: String = "",
    var clientCert: String = "",
    var clientKey: String = "",
    var verifyPeer: Boolean = false,
    var username: String = "",
    var password: String = "",
    var nickname: String = "",
    var statusMsg: String = "",
    var channel: String = "",
    var channelPassword: String = "",
    var joinLastChannel: Boolean = false,
    var lastChannel: String = "",
    var lastChannelPassword: String = "",
    var listing: String = "saved",
    var userCount: Int = -1,
    var country: String = "",
    var motd: String = "",
    var serverName: String = "",
    var monitorMode: String = "ask",
    var tag: String = "", // appended to the key, so entries differ per tag
) {
    /**
     * Only the exact string "saved" counts as saved.
     */
    val isSaved: Boolean get() = listing == "saved"

    /**
     * Only the host is lowercased, so usernames differing in case give different keys. For
     * example, host "Srv", port 10333, user "bob" and tag "x" give "srv:10333:bob:x"; with an
     * empty tag the result is "srv:10333:bob".
     */
    val key: String get() = host.lowercase() + ":" + tcpPort + ":" + username + if (tag.isNotEmpty()) ":" + tag else ""

    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name); put("host", host); put("tcp", tcpPort); put("udp", udpPort)
        put("enc", encrypted); put("ca", caCert); put("cert", clientCert); put("key", clientKey)
        put("verify", verifyPeer)
        put("user", username); put("pass", password); put("nick", nickname); put("status", statusMsg)
        put("chan", channel); put("chanpass", channelPassword)
        put("joinlast", joinLastChannel); put("last", lastChannel); put("lastpass", lastChannelPassword)
        put("monitor", monitorMode)
        // An empty tag is omitted, and optString reads a missing key back as empty, so the round
        // trip still matches.
        if (tag.isNotEmpty()) put("tag", tag)
    }

    companion object {
        /**
         * Missing keys become empty strings or false, ports fall back to 10333, and a blank
         * monitor value becomes "ask".
         */
        fun fromJson(o: JSONObject) = ServerEntry(
            name = o.optString("name"), host = o.optString("host"),
            tcpPort = o.optInt("tcp", 10333), udpPort = o.optInt("udp", 10333),
            encrypted = o.optBoolean("enc"), caCert = o.optString("ca"),
            clientCert = o.optString("cert"), clientKey = o.optString("key"),
            verifyPeer = o.optBoolean("verify"),
            username = o.optString("user"), password = o.optString("pass"),
            nickname = o.optString("nick"), statusMsg = o.optString("status"),
            channel = o.optString("chan"), channelPassword = o.optString("chanpass"),
            joinLastChannel = o.optBoolean("joinlast"), lastChannel = o.optString("last"),
            lastChannelPassword = o.optString("lastpass"),
            monitorMode = o.optString("monitor", "ask").ifBlank { "ask" },
            tag = o.optString("tag"),
            listing = "saved",
        )
    }
}
