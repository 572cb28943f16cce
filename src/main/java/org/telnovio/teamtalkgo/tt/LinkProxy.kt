package org.telnovio.teamtalkgo.tt

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Proxy HTTP local: descarga del origen con las cabeceras indicadas
 * (Referer/cookies/UA) siguiendo redirecciones, y lo sirve al reproductor
 * en 127.0.0.1. Las listas m3u8 se reescriben para que los segmentos y
 * sub-listas también pasen por el proxy.
 */
object LinkProxy {

    /**
     * These headers are applied on every hop, and they are passed on to every entry registered
     * from a rewritten playlist.
     */
    class Target(val url: String, val headers: Map<String, String>)

    /**
     * Written by local and read by client threads, hence a concurrent map keyed by ids such as
     * "s1".
     */
    private val targets = ConcurrentHashMap<String, Target>()
    private val ids = AtomicInteger(1)
    private var server: ServerSocket? = null

    const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36"

    /**
     * Registra una URL y devuelve la URL LOCAL para dársela al reproductor.
     * Si la URL original lleva una extensión de audio o de lista conocida,
     * se conserva en la URL local.
     */
    @Synchronized
    fun local(url: String, headers: Map<String, String> = emptyMap()): String {
        // @Synchronized keeps concurrent callers from starting two servers, since start stores the
        // socket in server.
        val s = server ?: start()
        val id = "s" + ids.getAndIncrement()
        targets[id] = Target(url, headers)
        val suf = Regex("\\.(m3u8|mp3|aac|ogg|opus|m4a|webm|flac|wav)(\\?|$)", RegexOption.IGNORE_CASE).find(url)?.groupValues?.get(1)?.lowercase()
        return "http://127.0.0.1:${s.localPort}/$id" + (if (suf != null) ".$suf" else "")
    }

    private fun start(): ServerSocket {
        // Port 0 takes any free port. The socket is bound to loopback only, with a backlog of 16.
        val ss = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
        server = ss
        thread(isDaemon = true, name = "link-proxy") {
            while (!ss.isClosed) {
                // accept throws once the socket is closed, which ends the loop.
                val c = try { ss.accept() } catch (e: Exception) { break }
                thread(isDaemon = true, name = "link-proxy-client") {
                    // Each connection gets its own thread and carries one request. Errors are
                    // swallowed and the socket is always closed.
                    try { serve(c) } catch (_: Exception) {} finally { try { c.close() } catch (_: Exception) {} }
                }
            }
        }
        return ss
    }

    private fun serve(c: Socket) {
        val lines = readHead(c.getInputStream()) ?: return
        if (lines.isEmpty()) return
        val parts = lines[0].split(" ")
        if (parts.size < 2) return
        val method = parts[0]
        // Example: "GET /s7.mp3?x HTTP/1.1" gives the id "s7".
        val id = parts[1].trimStart('/').substringBefore('.').substringBefore('?')
        val target = targets[id]
        val out = c.getOutputStream()
        if (target == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        // Range is the only client header forwarded upstream, and its name is matched
        // case-insensitively.
        val range = lines.drop(1).firstOrNull { it.startsWith("range:", true) }?.substringAfter(':')?.trim()
        // null means the upstream failed to respond or redirected more than six times, which is
        // answered with 502.
        val conn = open(target, range) ?: run {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); return
        }
        try {
            val code = conn.responseCode
            val ct = conn.contentType ?: ""
            val finalUrl = conn.url.toString()
            // The check uses the URL reached after redirects, which is also the base for resolving
            // the playlist's relative entries.
            if (isPlaylist(ct, finalUrl)) {
                // Lista m3u8 → se reescribe en memoria
                val text = conn.inputStream.bufferedReader().readText()
                val rewritten = rewritePlaylist(text, finalUrl, target.headers).toByteArray()
                // Content-Length is taken from the rewritten bytes because rewriting changes the
                // size. A HEAD request gets the headers only.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: ${rewritten.size}\r\nConnection: close\r\n\r\n").toByteArray())
                if (method != "HEAD") out.write(rewritten)
                out.flush()
                return
            }
            // Flujo directo: se reenvían los bytes tal cual llegan
            val sb = StringBuilder()
            // A non-2xx upstream status is relayed with its code but no body.
            sb.append("HTTP/1.1 ").append(if (code == HttpURLConnection.HTTP_PARTIAL) "206 Partial Content" else if (code in 200..299) "200 OK" else "$code Error").append("\r\n")
            if (ct.isNotEmpty()) sb.append("Content-Type: ").append(fixType(ct)).append("\r\n")
            conn.getHeaderField("Content-Length")?.let { sb.append("Content-Length: ").append(it).append("\r\n") }
            conn.getHeaderField("Content-Range")?.let { sb.append("Content-Range: ").append(it).append("\r\n") }
            // Ranges are advertised when upstream does so or already answered 206, which lets the
            // player seek.
            if (conn.getHeaderField("Accept-Ranges") != null || code == HttpURLConnection.HTTP_PARTIAL) sb.append("Accept-Ranges: bytes\r\n")
            sb.append("Connection: close\r\n\r\n")
            out.write(sb.toString().toByteArray())
            if (method != "HEAD" && code in 200..299) copy(conn.inputStream, out)
            out.flush()
        } finally { try { conn.disconnect() } catch (_: Exception) {} }
    }

    private fun open(t: Target, range: String?): HttpURLConnection? {
        var current = t.url
        // Redirects are followed manually with a new connection per hop, so the User-Agent, custom
        // headers and Range are set on each request. After six hops it gives up.
        repeat(6) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 12000; conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", t.headers["User-Agent"] ?: UA)
            t.headers.forEach { (k, v) -> if (k != "User-Agent") conn.setRequestProperty(k, v) }
            if (range != null) conn.setRequestProperty("Range", range)
            val code = try { conn.responseCode } catch (e: Exception) { return null }
            if (code in 300..399) {
                // A 3xx without a Location header is returned as is, and serve relays its status.
                val loc = conn.getHeaderField("Location") ?: return conn
                conn.disconnect()
                current = URL(URL(current), loc).toString()  // resuelve relativas
                return@repeat
            }
            return conn
        }
        return null
    }

    private fun isPlaylist(ct: String, u: String): Boolean =
        ct.contains("mpegurl", true) || u.substringBefore('?').endsWith(".m3u8", true)

    /** Normaliza audio/aacp a audio/aac */
    private fun fixType(t: String): String = when {
        t.startsWith("audio/aacp", true) -> "audio/aac"
        else -> t
    }

    /** Reescribe m3u para que cada línea URL (y URI="...") pase por el proxy */
    private fun rewritePlaylist(text: String, baseUrl: String, headers: Map<String, String>): String {
        // Relative entries resolve against the playlist's final URL.
        fun abs(line: String): String = URL(URL(baseUrl), line).toString()
        return text.lines().joinToString("\n") { line ->
            val t = line.trim()
            when {
                t.isEmpty() -> line
                t.startsWith("#") -> {  // reescribe URI="..." dentro de etiquetas
                    // Example: in #EXT-X-KEY:METHOD=AES-128,URI="key.bin" the URI is replaced by a
                    // local proxy URL for the resolved key address.
                    Regex("URI=\"([^\"]+)\"").replace(line) { "URI=\"" + local(abs(it.groupValues[1]), headers) + "\"" }
                }
                else -> local(abs(t), headers)   // línea URL
            }
        }
    }

    private fun copy(i: java.io.InputStream, o: java.io.OutputStream) {
        val b = ByteArray(16384)
        while (true) { val n = i.read(b); if (n < 0) break; o.write(b, 0, n) }
    }

    /** Lee hasta la línea en blanco; devuelve las cabeceras como líneas */
    private fun readHead(i: java.io.InputStream): List<String>? {
        // ISO-8859-1 maps every byte to one character, so any request-head bytes read without
        // decoding errors.
        val r = i.bufferedReader(Charsets.ISO_8859_1)
        val lines = ArrayList<String>()
        while (true) {
            // If the stream ends before a blank line, the lines read so far are returned, or null
            // if none were read.
            val l = r.readLine() ?: return if (lines.isEmpty()) null else lines
            if (l.isEmpty()) break
            lines.add(l)
        }
        return lines
    }
}
