/*
 * Lists every file under the recordings folder and its subfolders, newest first, and opens an
 * action menu when a file's row is tapped. The folder comes from the service once it is bound,
 * which is why the list is filled in onServiceReady. A local MediaPlayer handles playback on the
 * device; "Stream into the channel" hands the file to the service's media streamer instead.
 * Deleting asks for confirmation and then reloads the list.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.ListView
import androidx.core.content.FileProvider
import java.io.File
import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.MediaStreamer
import org.telnovio.teamtalkgo.tt.TTService

/**
 * The recordings manager: lists the recordings, newest first, and plays,
 * shares, streams into the channel or deletes them.
 */
class RecordingsActivity : BaseActivity() {

    private val adapter by lazy { RowAdapter(this) }
    private lateinit var list: ListView
    /**
     * At most one local player at a time. It is released when replaced, when stopped from the
     * menu, and in onDestroy.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "My recordings"
        list = ListView(this).apply {
            adapter = this@RecordingsActivity.adapter
            dividerHeight = dp(this@RecordingsActivity, 1)
            // Only rows tagged with a File open the menu, so the "No recordings yet" row does
            // nothing when tapped.
            setOnItemClickListener { _, _, pos, _ ->
                (this@RecordingsActivity.adapter.rows[pos].tag as? File)?.let { menu(it) }
            }
        }
        setContentView(list); applyInsets(list)
    }

    override fun onServiceReady(s: TTService) = refresh()

    /**
     * With no service, falls back to a Recordings folder in external app storage, or in internal
     * storage if that is unavailable, creating it if needed.
     */
    private fun dir(): File = svc?.recordingsDir() ?: File(
        getExternalFilesDir(null) ?: filesDir, "Recordings").apply { mkdirs() }

    private fun refresh() {
        val files = dir().walkTopDown().filter { it.isFile }
            .sortedByDescending { it.lastModified() }.toList()
        adapter.update(
            if (files.isEmpty())
                listOf(Row("No recordings yet. Start one on the Stream tab."))
            else files.map {
                // Files in a subfolder get that folder's name. Sizes use integer division, so a
                // 2500-byte file shows as "2 KB" and anything under 1024 bytes as "0 KB".
                val sub = if (it.parentFile != dir()) ", in ${it.parentFile?.name}" else ""
                Row("${it.name}, ${it.length() / 1024} KB$sub", R.drawable.ic_record, 0, it)
            })
    }

    private fun menu(f: File) {
        choose(this, f.name, listOf("Play", "Stop playing", "Share",
            "Stream into the channel", "Delete")) { i ->
            when (i) {
                // The previous player is released before a new one is made. prepare() is
                // synchronous, so it blocks until the file is ready; a file it cannot read is
                // reported and its player released.
                0 -> {
                    player?.release()
                    player = MediaPlayer().apply {
                        try { setDataSource(f.absolutePath); prepare(); start() } catch (e: Exception) {
                            release(); say(this@RecordingsActivity, "Could not play ${f.name}.") }
                    }
                }
                1 -> { player?.release(); player = null }
                2 -> {
                    // The authority must match a FileProvider declared for this package; the
                    // read-permission flag lets the receiving app open the URI.
                    val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
                    startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("audio/*")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share recording"))
                }
                3 -> {
                    val service = svc ?: return@choose
                    val s = service.activeSession
                    if (s == null) { say(this, "Connect to a server first."); return@choose }
                    // Replaces the streamer's whole playlist with this one file and starts at
                    // index 0.
                    service.media.setItems(listOf(MediaStreamer.Item(f.name, f.absolutePath, true)), 0)
                    service.media.play(s, 0)
                    say(this, "Streaming ${f.name}")
                }
                // The list reloads after deletion whatever delete() returns.
                4 -> confirm(this, "Delete recording", "${f.name} will be deleted.", "Delete") {
                    f.delete(); refresh()
                }
            }
        }
    }

    /**
     * Releases the local player so it does not keep playing after the screen closes.
     */
    override fun onDestroy() { player?.release(); super.onDestroy() }
}
