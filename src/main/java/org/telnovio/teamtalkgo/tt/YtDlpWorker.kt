/*
 * Keeps one long-lived Python process, run with youtubedl-android's bundled interpreter and
 * yt-dlp, that turns a query into a direct stream URL. start launches it with two daemon threads:
 * one routes each stdout JSON reply to the CompletableFuture registered in pending under the same
 * id, and the other logs stderr. resolve registers a future, writes a request line and blocks on
 * that future. Any error or timeout in resolve tears the process down so the next call relaunches
 * it, while a failed start sets failed, and no later ensure tries again.
 */
package org.telnovio.teamtalkgo.tt

import android.content.Context
import android.util.Log
import com.yausername.youtubedl_android.YoutubeDL
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * A persistent Python worker that resolves a target to a direct audio stream
 * URL. Started once and reused for later requests.
 *
 * Protocol: one JSON request per stdin line {"id","op":"resolve","q"}, one JSON
 * reply per stdout line {"id","ok","url","headers", ...}.
 */
object YtDlpWorker {
    private const val TAG = "TTGoYtWorker"

    private var proc: Process? = null
    private var writer: BufferedWriter? = null
    /**
     * Maps a request id to its waiting future. The id "ready" is reserved for the startup
     * handshake, and requests use numbers from seq.
     */
    private val pending = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    private val seq = AtomicInteger(0)
    /**
     * ready and failed are volatile because the reader thread and callers outside the lock read or
     * write them.
     */
    @Volatile private var ready = false
    @Volatile private var failed = false   // permanent: don't retry

    /** Start the worker if needed. Blocks until ready, returns false on failure. */
    @Synchronized
    fun ensure(ctx: Context): Boolean {
        // The fast path needs both the flag and a live process, so a worker that died is
        // relaunched.
        if (ready && proc?.isAlive == true) return true
        if (failed) return false
        // A worker that died on its own leaves its pipe and its waiting requests; they go first.
        cleanup()
        // start returns only after the handshake. Any exception from it (missing path, I/O error,
        // timeout) marks the worker permanently failed and cleans up a partly started process.
        return try { start(ctx); ready } catch (e: Exception) {
            Log.w(TAG, "worker start failed", e); failed = true; cleanup(); false
        }
    }

    private fun start(ctx: Context) {
        val appCtx = ctx.applicationContext
        // Initialise the YoutubeDL singleton.
        YoutubeDL.getInstance().init(appCtx)

        // Read the library's internal paths and environment values by reflection.
        val cls = Class.forName("com.yausername.youtubedl_android.YoutubeDL")
        // Reads a private static field; any reflection error or a wrong type gives null.
        fun file(name: String): File? = try {
            cls.getDeclaredField(name).apply { isAccessible = true }.get(null) as? File
        } catch (e: Throwable) { null }
        fun str(name: String): String? = try {
            cls.getDeclaredField(name).apply { isAccessible = true }.get(null) as? String
        } catch (e: Throwable) { null }

        val python = file("pythonPath") ?: throw IllegalStateException("no pythonPath")
        val ytdlp = file("ytdlpPath") ?: throw IllegalStateException("no ytdlpPath")
        if (!python.canExecute()) python.setExecutable(true)

        // Copy the worker script from the assets into app storage on every start.
        val worker = File(appCtx.filesDir, "ytdlp_worker.py")
        appCtx.assets.open("ytdlp_worker.py").use { ins ->
            worker.outputStream().use { out -> ins.copyTo(out) }
        }

        // The script gets the yt-dlp path as its first argument.
        val pb = ProcessBuilder(python.absolutePath, worker.absolutePath, ytdlp.absolutePath)
        pb.environment().apply {
            // Each variable is set only when the library field exists.
            str("ENV_LD_LIBRARY_PATH")?.let { put("LD_LIBRARY_PATH", it) }
            str("ENV_SSL_CERT_FILE")?.let { put("SSL_CERT_FILE", it) }
            str("ENV_PYTHONHOME")?.let { put("PYTHONHOME", it) }
            str("TMPDIR")?.let { put("TMPDIR", it) }
            // Unbuffered output makes each reply line reach the reader at once rather than waiting
            // in Python's buffer.
            put("PYTHONUNBUFFERED", "1")
            put("PYTHONDONTWRITEBYTECODE", "1")
        }
        pb.redirectErrorStream(false)

        val p = pb.start()
        proc = p
        val bw = BufferedWriter(OutputStreamWriter(p.outputStream, Charsets.UTF_8))
        writer = bw

        // Reader: route replies to pending futures by id; the first {"id":"ready"}
        // marks the worker up.
        val readyFut = CompletableFuture<JSONObject>()
        // The future is registered before the reader thread starts, so the ready line can never
        // arrive without a future to complete.
        pending["ready"] = readyFut

        thread(isDaemon = true, name = "yt-worker-out") {
            try {
                p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line -> onLine(line) }
            } catch (_: Exception) { /* process died */ }
            // The worker's output has ended, so it is no longer ready, unless a newer one runs.
            if (proc === p) ready = false
        }
        thread(isDaemon = true, name = "yt-worker-err") {
            try { p.errorStream.bufferedReader(Charsets.UTF_8).forEachLine { Log.w(TAG, "py: $it") } }
            catch (_: Exception) { }
        }

        // Wait up to 20 s for the ready reply; a failure reaches the caller's catch.
        readyFut.get(20, TimeUnit.SECONDS)
        ready = true
        Log.i(TAG, "worker ready")
    }

    private fun onLine(line: String) {
        val s = line.trim()
        if (s.isEmpty()) return
        try {
            val obj = JSONObject(s)
            // A reply with no id gives an empty string, and an unknown id finds no future, so both
            // are dropped.
            pending.remove(obj.optString("id"))?.complete(obj)
        } catch (_: Exception) { /* non-JSON stdout noise, ignore */ }
    }

    /**
     * Resolve [target] through the worker. Returns the worker's JSON reply
     * ({"ok","url","headers", ...}) when it is ok and has a url, or null on
     * failure/timeout. Starts the worker if needed.
     */
    fun resolve(ctx: Context, target: String, timeoutMs: Long = 25_000): JSONObject? {
        if (!ensure(ctx)) return null
        // Ids keep increasing across restarts because seq is never reset.
        val id = seq.incrementAndGet().toString()
        val fut = CompletableFuture<JSONObject>()
        // The future is registered before the request is written, so even an immediate reply finds
        // its future.
        pending[id] = fut
        val p = proc
        return try {
            val w = writer ?: return null
            val line = JSONObject().put("id", id).put("op", "resolve").put("q", target).toString()
            // Locking on the writer keeps request lines from concurrent callers from interleaving.
            synchronized(w) { w.write(line); w.write("\n"); w.flush() }
            val out = fut.get(timeoutMs, TimeUnit.MILLISECONDS)
            // A well-formed reply with ok false or a blank url gives null but keeps the worker
            // running.
            if (out.optBoolean("ok") && out.optString("url").isNotBlank()) out else null
        } catch (e: Exception) {
            pending.remove(id)
            // Restarting fails every other request still waiting, because cleanup completes all
            // pending futures exceptionally. A worker started since this request is left alone.
            restart(p)
            null
        }
    }

    /** Tear down a hung/broken worker so the next resolve() relaunches it. */
    @Synchronized
    private fun restart(p: Process?) {
        if (proc === p) cleanup()
    }

    /** Stop the worker. */
    @Synchronized
    fun stop() {
        cleanup()
    }

    private fun cleanup() {
        ready = false
        try { writer?.close() } catch (_: Exception) {}
        try { proc?.destroy() } catch (_: Exception) {}
        writer = null
        proc = null
        // Completing the futures exceptionally wakes every thread blocked in resolve or start
        // instead of leaving it waiting for its timeout.
        pending.values.forEach { it.completeExceptionally(IllegalStateException("worker stopped")) }
        pending.clear()
    }

    /** Headers a direct stream needs, taken from a resolve reply. */
    fun headers(o: JSONObject): Map<String, String> {
        // A reply without a headers object gives an empty map; each value is read as a string.
        val h = o.optJSONObject("headers") ?: return emptyMap()
        val m = HashMap<String, String>()
        for (k in h.keys()) m[k] = h.optString(k)
        return m
    }

    /** Start the worker in the background. */
    fun warm(ctx: Context) {
        val app = ctx.applicationContext
        // Blocks only this daemon thread until the worker is ready; ensure already catches start
        // errors.
        thread(isDaemon = true, name = "yt-worker-warm") { try { ensure(app) } catch (_: Exception) {} }
    }
}
