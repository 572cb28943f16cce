/*
 * Turns web page links and typed searches into playable audio stream addresses with yt-dlp through
 * the youtubedl-android library, and keeps the answers for reuse. resolve checks the found cache,
 * then joins or registers a future in working, then calls lookUp. lookUp tries YtDlpWorker first
 * and falls back to the three extractor attempts in getPlayInfo. The answer is cached until the
 * deadline from goodUntil. prefetch and warmUp use the same path from a two-thread background
 * pool. Every yt-dlp run holds the shared read lock and updateNow takes the write lock, so an
 * update never overlaps a run; each entry point calls init before using the library.
 */
package org.telnovio.teamtalkgo.tt

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.mapper.VideoInfo
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.thread
import org.json.JSONObject

object WebLinks {
    @Volatile private var ready = false
    /**
     * Time of the last update attempt in epoch ms, read and written only inside the synchronized
     * updateNow; the starting 0 lets the first attempt through.
     */
    private var lastUpdate = 0L

    // Sites whose page links are resolved through yt-dlp.
    private val pageSites = Regex(
        "^https?://([a-z0-9-]+\\.)*(" +
            "youtube\\.com|youtu\\.be|youtube-nocookie\\.com|" +
            "facebook\\.com|fb\\.watch|fb\\.com|" +
            "instagram\\.com|tiktok\\.com|" +
            "twitter\\.com|x\\.com|" +
            "soundcloud\\.com|vimeo\\.com|dailymotion\\.com|dai\\.ly|" +
            "twitch\\.tv|bandcamp\\.com|mixcloud\\.com|" +
            "reddit\\.com|bilibili\\.com|rumble\\.com|kick\\.com|audiomack\\.com" +
            ")(/|\$)",
        RegexOption.IGNORE_CASE
    )
    fun isPage(url: String): Boolean = pageSites.containsMatchIn(url.trim())

    @Synchronized
    private fun init(ctx: Context) {
        // Synchronized on the object's monitor, as updateNow is, and ready is volatile, so
        // concurrent first callers initialise the library only once.
        if (ready) return
        YoutubeDL.getInstance().init(ctx.applicationContext)
        ready = true
    }

    class Audio(val url: String, val title: String?, val headers: Map<String, String>)

    /**
     * until is an epoch-millisecond deadline taken from goodUntil.
     */
    private class Cached(val audio: Audio, val until: Long)
    // One resolve per URL runs; the rest wait for its answer.
    private val working = ConcurrentHashMap<String, CompletableFuture<Audio>>()
    /**
     * True only for a cached answer whose deadline has not passed; it never starts a resolve.
     */
    fun isReady(url: String): Boolean = fresh(url.trim()) != null

    private fun fresh(key: String): Audio? {
        // Expired entries are removed when read, so stale answers leave the map without a separate
        // sweep.
        val f = found[key] ?: return null
        if (System.currentTimeMillis() < f.until) return f.audio
        found.remove(key)
        return null
    }
    // Resolved links, kept until shortly before their stream expires.
    private val found = ConcurrentHashMap<String, Cached>()

    fun resolve(ctx: Context, url: String): Audio {
        val key = url.trim()
        // Keys are trimmed, so links that differ only in surrounding spaces share one cache entry
        // and one future.
        fresh(key)?.let { return it }
        // If another caller is already resolving this link, wait for its answer; if that fails,
        // resolve it here.
        val mine = CompletableFuture<Audio>()
        // When another future is already registered, this caller waits up to 60 seconds. A timeout
        // or that caller's failure is swallowed and the lookup runs here without registering mine,
        // so the finally below leaves the other future in place.
        working.putIfAbsent(key, mine)?.let { running ->
            try { return running.get(60, TimeUnit.SECONDS) } catch (_: Exception) {}
        }
        try {
            val audio = lookUp(ctx, key)
            found[key] = Cached(audio, goodUntil(audio.url))
            // Once there are more than 200 entries, 50 keys are dropped in whatever order the map
            // iterates them, not by age.
            if (found.size > 200) for (k in found.keys.take(50)) found.remove(k)
            mine.complete(audio)
            return audio
        } catch (e: Exception) {
            // Callers waiting on mine get the same exception and then fall back to their own
            // lookup.
            mine.completeExceptionally(e); throw e
        } finally {
            // The two-argument remove clears the entry only while it still maps to mine.
            working.remove(key, mine)
        }
    }

    /**
     * Two daemon threads at minimum priority, so background work never keeps the process alive;
     * further tasks queue.
     */
    private val pool = Executors.newFixedThreadPool(2) { it ->
        Thread(it, "yt-ahead").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    // Resolves page links in the background so they are ready when played.
    fun prefetch(ctx: Context, urls: List<String>) {
        val app = ctx.applicationContext
        // Only page links with no fresh answer and no resolve in progress are queued, and distinct
        // drops repeats.
        val wanted = urls.map { it.trim() }.filter { WebLinks.isPage(it) && fresh(it) == null && !working.containsKey(it) }
        for (u in wanted.distinct()) pool.execute {
            // The checks run again when the task starts, because a queued link may have been
            // resolved in the meantime; errors are dropped since nothing waits on the result.
            try { if (fresh(u) == null && !working.containsKey(u)) resolve(app, u) } catch (_: Exception) {}
        }
    }

    // Keep an answer until ten minutes before the stream's expire time, or for an hour when the
    // address carries none.
    private fun goodUntil(u: String): Long {
        // The regex takes 9 to 11 digits after expire= or expire/ that follows ?, & or /, and
        // reads them as epoch seconds. Example: expire=2000000000 gives 2,000,000,000,000 minus
        // 600,000 = 1,999,999,400,000 ms. A deadline already past is raised to now, so that entry
        // is stale at once.
        val s = Regex("[?&/]expire[=/]([0-9]{9,11})").find(u)?.groupValues?.get(1)?.toLongOrNull()
        val now = System.currentTimeMillis()
        return if (s != null) (s * 1000 - 10 * 60 * 1000).coerceAtLeast(now) else now + 60 * 60 * 1000
    }

    // Initialises yt-dlp and runs --version in the background.
    fun warmUp(ctx: Context) {
        val app = ctx.applicationContext
        pool.execute {
            try {
                init(app)
                val q = YoutubeDLRequest(emptyList()); q.addOption("--version")
                // The version run takes the read lock like any other yt-dlp run, so it cannot
                // overlap an update.
                readLocked { YoutubeDL.getInstance().execute(q) }
            } catch (_: Exception) {}
        }
    }

    // A visitor id from YouTube, cached for six hours.
    private var vdValue = ""; private var vdAt = 0L
    /**
     * vdLock guards vdValue and vdAt, so callers who arrive together wait for one request instead
     * of each sending their own.
     */
    private val vdLock = Object()
    private fun visitorData(): String {
        synchronized(vdLock) {
            val now = System.currentTimeMillis()
            // A vdAt of 0 means no request has been made yet. A value fetched at time t is reused
            // until t plus 21,600,000 ms.
            if (vdValue.isNotEmpty() && now - vdAt < 6 * 60 * 60 * 1000L) return vdValue
            // A failure is remembered for five minutes before asking again.
            if (vdValue.isEmpty() && vdAt != 0L && now - vdAt < 5 * 60 * 1000L) return ""
            var got = ""
            try {
                val c = URL("https://www.youtube.com/youtubei/v1/visitor_id?prettyPrint=false").openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.connectTimeout = 8000; c.readTimeout = 8000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write("{\"context\":{\"client\":{\"clientName\":\"WEB\",\"clientVersion\":\"2.20251110.01.00\",\"hl\":\"en\"}}}".toByteArray(Charsets.UTF_8)) }
                val body = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Any network or JSON failure leaves got empty, and the line below then records it
                // as a failure for the five-minute wait.
                got = JSONObject(body).optJSONObject("responseContext")?.optString("visitorData").orEmpty()
            } catch (_: Exception) {}
            // vdAt is stamped after both success and failure; the stamp starts either the six-hour
            // window or the five-minute one.
            vdValue = got; vdAt = System.currentTimeMillis()
            return vdValue
        }
    }
    // Extractor args tried before yt-dlp's defaults: the visionOS client with a visitor id and
    // fewer page parts, then without one.
    private val FAST_ARGS = "youtube:player_client=visionos;player_skip=configs,js"

    /**
     * fastArgsWithVisitor adds visitor_data and skips more page parts than FAST_ARGS. It is used
     * only when visitorData returned a non-empty id.
     */
    private fun fastArgsWithVisitor(vd: String) =
        "youtube:player_client=visionos;player_skip=webpage,configs,js,initial_data;visitor_data=" + vd

    // Tries the fast extractor args first, then yt-dlp's defaults, and updates yt-dlp once when
    // the defaults fail.
    private fun getPlayInfo(ctx: Context, target: String, noPlaylist: Boolean): VideoInfo {
        init(ctx)
        val fastVd = try { visitorData() } catch (_: Exception) { "" }
        // Errors, and answers without a url, from the first two attempts are swallowed so that the
        // next attempt runs.
        if (fastVd.isNotEmpty()) try {
            val p = readLocked { YoutubeDL.getInstance().getInfo(buildPlayRequest(target, noPlaylist, fastArgsWithVisitor(fastVd))) }
            if (p.url != null) return p
        } catch (_: Exception) {
        }
        try {
            val p = readLocked { YoutubeDL.getInstance().getInfo(buildPlayRequest(target, noPlaylist, FAST_ARGS)) }
            if (p.url != null) return p
        } catch (_: Exception) {
        }
        // Only the default attempt can trigger an update. If updateNow reports a real update, the
        // request runs once more; otherwise the original error is rethrown, as it is when the
        // retry has no url.
        val p = try {
            readLocked { YoutubeDL.getInstance().getInfo(buildPlayRequest(target, noPlaylist, null)) }
        } catch (e: Exception) {
            if (updateNow(ctx)) {
                val retry = readLocked { YoutubeDL.getInstance().getInfo(buildPlayRequest(target, noPlaylist, null)) }
                if (retry.url != null) return retry
            }
            throw e
        }
        if (p.url == null) throw IllegalStateException("No audio was found.")
        return p
    }

    /**
     * The format falls from m4a audio to opus audio, then to any best audio, then to the best
     * combined format. Extractor args are added only when given.
     */
    private fun buildPlayRequest(target: String, noPlaylist: Boolean, ytArgs: String?) = YoutubeDLRequest(target)
        .apply {
            addOption("-f", "bestaudio[ext=m4a]/bestaudio[acodec=opus]/bestaudio/best")
            if (noPlaylist) addOption("--no-playlist")
            addOption("--socket-timeout", "15")
            ytArgs?.let { addOption("--extractor-args", it) }
        }

    // YtDlpWorker first; a failure there falls through to yt-dlp directly.
    private fun lookUp(ctx: Context, url: String): Audio {
        try {
            // A non-null result from YtDlpWorker.resolve gives the url, title and headers, and a
            // blank title becomes null. A null result or any exception falls through to
            // getPlayInfo.
            YtDlpWorker.resolve(ctx, url)?.let { return Audio(it.optString("url"), it.optString("title").ifBlank { null }, YtDlpWorker.headers(it)) }
        } catch (_: Exception) {}
        val p = getPlayInfo(ctx, url, noPlaylist = true)
        val mediaUrl = p.url ?: throw IllegalStateException("No audio was found in this link.")
        return Audio(mediaUrl, p.title, p.httpHeaders ?: emptyMap())
    }

    class QueryHit(val pageUrl: String, val title: String?)

    // Resolves the top search result for a typed query and caches its stream.
    fun resolveQuery(ctx: Context, query: String): QueryHit {
        /**
         * The answer goes into the same cache that resolve uses, under the returned key, so
         * passing QueryHit.pageUrl to resolve finds the cached stream until its deadline.
         */
        init(ctx)
        val q = query.trim()
        /**
         * ytsearch1: asks for the single top result. A failure there becomes null and switches to
         * the fallback path below.
         */
        val meta = try { YtDlpWorker.resolve(ctx, "ytsearch1:$q") } catch (_: Exception) { null }
        val pageUrl: String; val title: String; val vid: String; val hdr: Map<String, String>
        if (meta != null) {
            pageUrl = meta.optString("url"); title = meta.optString("title").ifBlank { q }
            vid = meta.optString("vid"); hdr = YtDlpWorker.headers(meta)
        } else {
            // The fallback lists up to five results and takes the first one whose id has 11
            // characters, then plays it as a watch page.
            val top = search(ctx, q, 0, 5).firstOrNull { it.id.length == 11 }
                ?: throw IllegalStateException("No results for: " + q + ".")
            val p = getPlayInfo(ctx, "https://www.youtube.com/watch?v=" + top.id, noPlaylist = true)
            pageUrl = p.url ?: throw IllegalStateException("No audio was found.")
            title = p.title?.takeIf { it.isNotBlank() } ?: top.title
            vid = top.id; hdr = p.httpHeaders ?: emptyMap()
        }

        /**
         * An 11-character vid gives the watch-page address as the key. Otherwise the key is ytq:
         * plus the trimmed, lowercased query, so "Song" and "song " share one entry.
         */
        val key = if (vid.isNotBlank() && vid.length == 11) "https://www.youtube.com/watch?v=$vid" else "ytq:" + q.lowercase()
        found[key] = Cached(Audio(pageUrl, title, hdr), goodUntil(pageUrl))
        if (found.size > 200) for (k in found.keys.take(50)) found.remove(k)
        return QueryHit(key, title)
    }

    // Flat search: names only, no stream.
    fun search(ctx: Context, query: String, from: Int, count: Int): List<Found> {
        // Example: from 10 and count 5 build ytsearch15: with playlist items 11:15, so yt-dlp
        // searches fifteen results and prints only the last five. A link typed as the query is
        // used as the target itself.
        init(ctx)
        val q = query.trim()
        val target = if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(q)) q else "ytsearch${from + count}:$q"
        val req = YoutubeDLRequest(target)
            .addOption("--flat-playlist").addOption("-J")
            .addOption("--playlist-items", "${from + 1}:${from + count}")
        val out = try {
            readLocked { YoutubeDL.getInstance().execute(req).out }
        } catch (e: Exception) {
            // After a failure the same request runs once more, but only if updateNow actually
            // updated yt-dlp; otherwise the first error is thrown.
            if (updateNow(ctx)) readLocked { YoutubeDL.getInstance().execute(req).out } else throw e
        }
        return parseResults(out)
    }

    data class Found(val id: String, val title: String, val channel: String, val seconds: Int, val url: String, val live: Boolean = false)
    fun parseResults(json: String): List<Found> {
        /**
         * Text before the first brace is skipped, so stray output ahead of the JSON does not break
         * parsing; output with no brace gives an empty list.
         */
        val start = json.indexOf('{').takeIf { it >= 0 } ?: return emptyList()
        val root = JSONObject(json.substring(start))
        val entries = root.optJSONArray("entries")
        // A playlist or search gives its entries; a single video is its own entry.
        val items = if (entries != null) (0 until entries.length()).mapNotNull { entries.optJSONObject(it) } else listOf(root)
        val list = ArrayList<Found>()
        for (e in items) {
            val vid = e.optString("id")
            // Entries without an id, nested playlists, and entries whose title is blank or the
            // text null are skipped.
            if (vid.isBlank() || e.optString("_type") == "playlist") continue
            val title = e.optString("title").takeIf { it.isNotBlank() && it != "null" } ?: continue
            val author = listOf(e.optString("channel"), e.optString("uploader")).firstOrNull { it.isNotBlank() && it != "null" } ?: ""
            // A missing or JSON-null duration becomes 0, and fractions are cut off, so 212.7
            // becomes 212.
            val secs = if (e.isNull("duration")) 0 else e.optDouble("duration", 0.0).toInt()
            // The page address is webpage_url, then url, each used only if it starts with http;
            // otherwise it is a watch page built from the id.
            val page = e.optString("webpage_url").takeIf { it.startsWith("http") }
                ?: e.optString("url").takeIf { it.startsWith("http") }
                ?: ("https://www.youtube.com/watch?v=" + vid)
            list.add(Found(vid, title, author, secs, page, e.optString("live_status") == "is_live"))
        }
        return list
    }

    /**
     * Example: 3725 gives 1:02:05 and 125 gives 2:05; minutes are padded only when hours are
     * shown.
     */
    fun shortTime(sec: Int): String = if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, (sec / 60) % 60, sec % 60)
    else "%d:%02d".format(sec / 60, sec % 60)

    // The duration spelled out in hours, minutes and seconds.
    fun spokenTime(sec: Int): String {
        val h = sec / 3600; val m = (sec / 60) % 60; val s = sec % 60
        fun part(n: Int, u: String) = if (n == 0) null else "$n $u" + if (n == 1) "" else "s"
        // Parts that are zero are left out, so 3661 reads "1 hour 1 minute 1 second" and 3600
        // reads "1 hour"; 0 gives "0 seconds".
        return listOfNotNull(part(h, "hour"), part(m, "minute"), part(s, "second")).joinToString(" ").ifEmpty { "0 seconds" }
    }

    // Updates yt-dlp on a background thread.
    fun refreshInBackground(ctx: Context) {
        val app = ctx.applicationContext
        // A separate thread rather than the pool, so a long update does not take a prefetch slot;
        // its result and errors are dropped.
        thread(name = "yt-dlp-update") { try { updateNow(app) } catch (_: Exception) {} }
    }

    // yt-dlp runs share the read lock; an update takes the write lock so it never runs alongside one.
    private val lock = ReentrantReadWriteLock()
    private inline fun <T> readLocked(block: () -> T): T {
        val l = lock.readLock(); l.lock()
        // Many readers can hold the lock at once; they are blocked only while updateNow holds the
        // write lock.
        try { return block() } finally { l.unlock() }
    }
    // Updates yt-dlp at most once a day. Returns true when it really was updated.
    @Synchronized
    fun updateNow(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        // The time is stamped before the attempt, so a failed or no-op attempt also blocks further
        // updates for 24 hours, including the retries in the search and play paths.
        if (now - lastUpdate < 24L * 3600 * 1000) return false
        lastUpdate = now
        try {
            init(ctx)
            // Read locks held by this thread are released while writing and taken back afterwards.
            val read = lock.readLock()
            // ReentrantReadWriteLock cannot turn a read lock into a write lock, so a thread still
            // holding read locks would block forever at write.lock(). The read count is taken only
            // when this thread holds no write lock.
            val rHeld = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
            repeat(rHeld) { read.unlock() }
            val write = lock.writeLock()
            write.lock()
            try {
                // True only when the library reports DONE. Any other status returns false, and
                // exceptions, including any from init, return false through the outer catch.
                return YoutubeDL.getInstance().updateYoutubeDL(ctx.applicationContext, YoutubeDL.UpdateChannel._STABLE) == YoutubeDL.UpdateStatus.DONE
            } finally {
                // Read locks are taken back while the write lock is still held, a downgrade the
                // lock allows, and only then is the write lock released.
                repeat(rHeld) { read.lock() }
                write.unlock()
            }
        } catch (_: Exception) { return false }
    }
}
