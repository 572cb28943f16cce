package org.telnovio.teamtalkgo.data

import java.io.IOException
import java.io.StringReader
import java.net.URLDecoder
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/** Conversion between server entries and the XML host list and link formats. */
object ServerFormats {

    /**
     * Reads every host element in the document, at any depth, into an entry. A malformed document
     * throws instead of returning a partial list.
     */
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun parseXml(xml: String): List<ServerEntry> {
        val factory = DocumentBuilderFactory.newInstance()
        // Refuse DOCTYPE declarations so no external entities are resolved; parsers without the feature are used as they are.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (_: ParserConfigurationException) {
        }
        val db = factory.newDocumentBuilder()
        val doc = db.parse(InputSource(StringReader(xml)))
        val out = mutableListOf<ServerEntry>()
        val hosts = doc.getElementsByTagName("host")
        for (i in 0 until hosts.length) {
            val h = hosts.item(i) as Element
            val e = ServerEntry()
            e.name = h.text("name")
            e.host = h.text("address")
            // A missing or non-numeric tcpport gives 10333, and udpport falls back to the TCP
            // port, so a host with neither port gets 10333 for both.
            e.tcpPort = h.text("tcpport").toIntOrNull() ?: 10333
            e.udpPort = h.text("udpport").toIntOrNull() ?: e.tcpPort
            e.encrypted = h.text("encrypted").equals("true", true)
            // An entry with no listing value is treated as saved, the same value
            // ServerStore.addOrReplace sets.
            e.listing = h.text("listing").ifBlank { "saved" }
            h.child("trusted-certificate")?.let { tc ->
                e.caCert = tc.text("certificate-authority-pem")
                e.clientCert = tc.text("client-certificate-pem")
                e.clientKey = tc.text("client-private-key-pem")
                e.verifyPeer = tc.text("verify-peer").equals("true", true)
            }
            h.child("auth")?.let { a ->
                e.username = a.text("username")
                e.password = a.text("password")
                e.nickname = a.text("nickname")
                e.statusMsg = a.text("statusmsg")
            }
            h.child("join")?.let { j ->
                e.channel = j.text("channel")
                e.channelPassword = j.text("password")
            }
            e.joinLastChannel = h.text("join-last-channel").equals("true", true)
            h.child("stats")?.let { s ->
                e.userCount = s.text("user-count").toIntOrNull() ?: -1
                e.country = s.text("country")
                e.motd = s.text("motd")
                e.serverName = s.text("servername")
            }
            // A host with no name shows its address instead. One with a blank address is dropped,
            // so the result can be shorter than the number of host elements.
            if (e.name.isBlank()) e.name = e.host
            if (e.host.isNotBlank()) out.add(e)
        }
        return out
    }

    /**
     * Returns the first descendant with the tag in document order, not only a direct child, so an
     * element of the same name nested deeper in the host can be matched.
     */
    private fun Element.child(tag: String): Element? {
        val l = getElementsByTagName(tag)
        return if (l.length > 0) l.item(0) as Element else null
    }

    /**
     * A missing element reads as an empty string, which is why the numeric and boolean reads fall
     * back to defaults instead of failing.
     */
    private fun Element.text(tag: String): String = child(tag)?.textContent?.trim().orEmpty()

    /**
     * The ampersand is replaced first so the ampersands of the entities added after it are not
     * escaped again. Quotes are left as they are, which element content allows.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * The certificate block is written only for encrypted entries, while auth and join are always
     * written, even when their values are empty.
     */
    fun toXml(list: List<ServerEntry>): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<teamtalk version=\"5.0\">\n")
        for (e in list) {
            sb.append("  <host>\n")
            sb.append("    <name>${esc(e.name)}</name>\n")
            sb.append("    <address>${esc(e.host)}</address>\n")
            sb.append("    <tcpport>${e.tcpPort}</tcpport>\n")
            sb.append("    <udpport>${e.udpPort}</udpport>\n")
            sb.append("    <encrypted>${e.encrypted}</encrypted>\n")
            if (e.encrypted) {
                sb.append("    <trusted-certificate>\n")
                sb.append("      <certificate-authority-pem>${esc(e.caCert)}</certificate-authority-pem>\n")
                sb.append("      <client-certificate-pem>${esc(e.clientCert)}</client-certificate-pem>\n")
                sb.append("      <client-private-key-pem>${esc(e.clientKey)}</client-private-key-pem>\n")
                sb.append("      <verify-peer>${e.verifyPeer}</verify-peer>\n")
                sb.append("    </trusted-certificate>\n")
            }
            sb.append("    <auth>\n")
            sb.append("      <username>${esc(e.username)}</username>\n")
            sb.append("      <password>${esc(e.password)}</password>\n")
            sb.append("      <nickname>${esc(e.nickname)}</nickname>\n")
            sb.append("      <statusmsg>${esc(e.statusMsg)}</statusmsg>\n")
            sb.append("    </auth>\n    <join>\n")
            sb.append("      <channel>${esc(e.channel)}</channel>\n")
            sb.append("      <password>${esc(e.channelPassword)}</password>\n")
            sb.append("    </join>\n  </host>\n")
        }
        sb.append("</teamtalk>\n")
        return sb.toString()
    }

    /** Reads a server link with host, optional port and query parameters. */
    fun parseTtUrl(url: String): ServerEntry? {
        val u = url.trim()
        if (!u.startsWith("tt://", true)) return null
        val rest = u.substring(5)
        val hostPart = rest.substringBefore('?').trimEnd('/')
        val host = hostPart.substringBefore(':')
        if (host.isBlank()) return null
        // Keys are lowercased and values are URL-decoded. A pair with no '=' is dropped, a value
        // keeps any later '=', and a repeated key keeps its last value.
        val params = rest.substringAfter('?', "")
                .split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=').lowercase() to
                        URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val e = ServerEntry(name = host, host = host)
        // A tcpport parameter wins over the port after the colon, and the entry's default is kept
        // when neither parses. In the example above, tcpPort becomes 10444, and because "x" is not
        // a number, udpPort copies it.
        e.tcpPort = params["tcpport"]?.toIntOrNull() ?: hostPart.substringAfter(':', "").toIntOrNull() ?: e.tcpPort
        e.udpPort = params["udpport"]?.toIntOrNull() ?: e.tcpPort
        e.username = params["username"].orEmpty()
        e.password = params["password"].orEmpty()
        e.channel = params["channel"].orEmpty()
        e.channelPassword = params["chanpasswd"].orEmpty()
        val enc = params["encrypted"].orEmpty()
        // Both "1", which toTtUrl writes, and "true" in any case count as encrypted.
        e.encrypted = enc == "1" || enc.equals("true", true)
        return e
    }

    /**
     * URLEncoder turns spaces into '+', which URLDecoder in parseTtUrl turns back into spaces.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Builds a server link with ports, optional login, channel and encryption flag as query parameters. */
    fun toTtUrl(e: ServerEntry, includeLogin: Boolean = true): String {
        // Both ports are always written, so the query after '?' is never empty.
        val p = mutableListOf<String>()
        p.add("tcpport=${e.tcpPort}")
        p.add("udpport=${e.udpPort}")
        // With includeLogin false, only the username and password are left out; the channel and
        // its password are still shared.
        if (includeLogin && e.username.isNotEmpty()) p.add("username=${enc(e.username)}")
        if (includeLogin && e.password.isNotEmpty()) p.add("password=${enc(e.password)}")
        if (e.channel.isNotEmpty()) p.add("channel=${enc(e.channel)}")
        if (e.channelPassword.isNotEmpty()) p.add("chanpasswd=${enc(e.channelPassword)}")
        if (e.encrypted) p.add("encrypted=1")
        return "tt://${e.host}?${p.joinToString("&")}"
    }
}
