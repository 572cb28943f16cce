/*
 * Serves a generated two-second WAV tone from a local HTTP server and resolves links to it through
 * WebLinks and YtDlpWorker. Resolution runs once with the worker running and once with the
 * worker's private failed flag forced on; a third test streams the file through MediaStreamer in a
 * connected session. The failed and proc fields are reached by reflection. tearDown stops the
 * worker and clears failed so no test inherits either, then stops the server and Host. setUp
 * clears the log so each test reads only its own worker messages.
 */
package org.telnovio.teamtalkgo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.telnovio.teamtalkgo.data.ServerEntry
import org.telnovio.teamtalkgo.tt.MediaStreamer
import org.telnovio.teamtalkgo.tt.TTService
import org.telnovio.teamtalkgo.tt.WebLinks
import org.telnovio.teamtalkgo.tt.YtDlpWorker

/** Web links resolved by yt-dlp (the worker, else the library's getInfo) and streamed through the link proxy. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Bound to port 0 on loopback in setUp, so the system picks a free port; base reads that port
     * back.
     */
    private lateinit var web: HttpServer
    private val base get() = "http://127.0.0.1:${web.address.port}"
    private val failed = YtDlpWorker::class.java.getDeclaredField("failed").apply { isAccessible = true }

    /** A 2 s WAV file, 8 kHz mono, as a web server serves it. */
    @Before fun setUp() {
        // A 44-byte header plus 32000 data bytes, which is 16000 16-bit samples, or 2 s at 8000 Hz
        // mono.
        val pcm = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN)
        // Standard RIFF/WAVE header: chunk size 36 plus the data length, a 16-byte fmt chunk, PCM
        // format 1, one channel, 8000 Hz, 16000 bytes per second, 2-byte frames of 16 bits, then
        // the data chunk's length.
        pcm.put("RIFF".toByteArray()).putInt(36 + 32000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(32000)
        // Square wave written from byte 44 onward: the sign follows the buffer position and flips
        // every 20 bytes, which is 10 samples.
        while (pcm.hasRemaining()) pcm.putShort(if (pcm.position() % 40 < 20) 8000 else -8000)
        web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        web.createContext("/") { x ->
            if (x.requestURI.path.startsWith("/slow")) Thread.sleep(3000)
            x.responseHeaders.add("Content-Type", "audio/wav")
            // A length of -1 tells HttpServer there is no body, as a HEAD answer needs; other
            // methods get the full buffer length.
            x.sendResponseHeaders(200, if (x.requestMethod == "HEAD") -1 else pcm.capacity().toLong())
            if (x.requestMethod != "HEAD") x.responseBody.write(pcm.array())
            x.close()
        }
        // A cached pool, so a sleeping /slow request does not hold up the requests that follow it.
        web.executor = Executors.newCachedThreadPool()
        web.start()
        ShadowLog.clear()
    }

    @After fun tearDown() { YtDlpWorker.stop(); failed.setBoolean(null, false); web.stop(0); Host.finish() }

    @Test fun linkResolvesThroughTheWorker() {
        val a = WebLinks.resolve(app, "$base/tone.wav")
        assertEquals(listOf("$base/tone.wav", "tone"), listOf(a.url, a.title))
        val log = ShadowLog.getLogsForTag("TTGoYtWorker").map { it.msg + (it.throwable ?: "") }
        assertTrue(log.toString(), "worker ready" in log)
        // A worker that dies fails the request it held when the next call starts a new one, which that failure leaves alone.
        val old = YtDlpWorker::class.java.getDeclaredField("proc").apply { isAccessible = true }.get(null) as Process
        // Starts non-null, so the assertNull below shows that the call really returned null rather
        // than never assigning.
        var held: JSONObject? = JSONObject()
        val waiting = thread { held = YtDlpWorker.resolve(app, "$base/slow.wav", 20_000) }
        // The half-second pause lets the request reach the worker before its process is killed and
        // reaped.
        Thread.sleep(500); old.destroy(); old.waitFor()
        // This call needs a new worker because the old process is dead, and it resolves even
        // though the held request failed.
        assertEquals("$base/next.wav", YtDlpWorker.resolve(app, "$base/next.wav")?.optString("url"))
        waiting.join(5000)
        // The held call ends within 5 s, well before its own 20 s limit, and returns null.
        assertFalse(waiting.isAlive); assertNull(held)
    }

    @Test fun linkResolvesThroughTheLibraryWithoutTheWorker() {
        // With failed set, the worker is not used: resolve answers null, and WebLinks has to take
        // the library path.
        failed.setBoolean(null, true)
        assertNull(YtDlpWorker.resolve(app, "$base/song.wav"))
        val a = WebLinks.resolve(app, "$base/song.wav")
        assertEquals(listOf("$base/song.wav", "song"), listOf(a.url, a.title))
        // The library path attaches a User-Agent header to the resolved link.
        assertTrue(a.headers.containsKey("User-Agent"))
        // Searching with the URL as the query yields the one file, titled by its name without the
        // extension.
        assertEquals(listOf("song"), WebLinks.search(app, "$base/song.wav", 0, 5).map { it.title })
    }

    @Test fun linkStreamsThroughTheProxy() {
        TTService.connectTo(app, ServerEntry(name = "Local", host = "localhost", tcpPort = 21201, udpPort = 21201, monitorMode = "normal"), false)
        // A myChannelId above 0 means the session has joined a channel.
        assertTrue(Host.until { Host.svc?.activeSession?.myChannelId ?: 0 > 0 })
        val media = Host.svc!!.media
        media.setItems(listOf(MediaStreamer.Item("Tone", "$base/tone.wav", true)))
        media.play(Host.svc!!.activeSession!!)
        assertTrue(media.isStreaming())
        // The 2000 ms follow from 32000 data bytes at 16000 bytes per second.
        assertTrue(Host.until { media.durationMs == 2000 })
    }
}
