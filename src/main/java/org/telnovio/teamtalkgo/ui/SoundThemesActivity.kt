/*
 * Manages sound themes, which are subfolders of Sounds.themesDir. It lists them, makes one active
 * through the sound_theme preference, and creates, copies, renames, deletes, imports (from a zip
 * or a picked folder) and exports them. One ListView and adapter serve two modes: the theme list
 * while editing is null, and one theme's events otherwise. showThemes and showEvents rebuild the
 * rows, and onRow acts according to the row tag's type. Picker results arrive later, so the theme
 * or event they act on is stored in editing, pendingEvent or pendingExport before launching.
 */
package org.telnovio.teamtalkgo.ui

import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.Sounds
import org.telnovio.teamtalkgo.tt.TTService

/**
 * Sound themes. A theme is a folder of sound files named after the events;
 * events without a file in the theme use the built-in sound.
 */
class SoundThemesActivity : BaseActivity() {
    override fun startsService(): Boolean = false

    /**
     * A getter, so the themes folder is asked of Sounds on every access rather than stored once.
     */
    private val dir: File get() = Sounds.themesDir(this)
    /**
     * Uses the running service's Sounds when TTService.instance exists, so reloads reach live
     * playback; otherwise builds a local one from prefs. Lazy, so this is decided on first use.
     */
    private val sounds by lazy { TTService.instance?.sounds ?: Sounds(this, prefs) }
    private val adapter by lazy { RowAdapter(this) }
    private lateinit var list: ListView
    /** The theme whose sound events are being edited; null shows the theme list. */
    private var editing: String? = null

    /**
     * Launchers are registered as fields, during construction; a null uri means the picker was
     * cancelled and nothing happens.
     */
    private val pickZip = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { importZip(it) }
    }
    private val importDir = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { importFolder(it) }
    }
    private val exportDir = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { exportTo(it) }
    }
    /**
     * pendingEvent holds the event key for pickSound's result and pendingExport the theme for
     * exportDir's result.
     */
    private var pendingEvent: String? = null
    private var pendingExport: String? = null
    private val pickSound = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { setEventSound(it) }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = "Sound themes"
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(6), dp(8), 0)
        }
        val topRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(bigButton("Create", R.drawable.ic_add).apply { setOnClickListener { create() } },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            addView(bigButton("Import ZIP").apply { setOnClickListener { pickZip.launch(arrayOf("application/zip", "*/*")) } },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            addView(bigButton("Import folder").apply { setOnClickListener { importDir.launch(null) } },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        list = ListView(this).apply {
            this.adapter = this@SoundThemesActivity.adapter
            dividerHeight = dp(1)
            // The tag of the row at pos is a theme name or a Sounds.Ev, depending on the current
            // mode.
            setOnItemClickListener { _, _, pos, _ -> onRow(this@SoundThemesActivity.adapter.rows[pos]) }
        }
        root.addView(topRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        applyInsets(root)
        showThemes()
        // While editing, the back key returns to the theme list instead of
        // leaving the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (editing != null) { editing = null; showThemes(); return }
                // The callback is disabled before forwarding; otherwise onBackPressed would
                // dispatch straight back into it.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    /** The theme names, alphabetically. */
    private fun themes(): List<String> = dir.listFiles()
        ?.filter { it.isDirectory }?.map { it.name }?.sortedBy { it.lowercase() } ?: emptyList()

    private fun showThemes() {
        title = "Sound themes"
        // A blank soundTheme means the built-in sounds are active.
        val chosen = prefs.soundTheme
        // The built-in row is always first with tag "", which onRow treats as built-in; theme rows
        // carry their folder name. Only the active row gets the ttOperator attribute, the rest 0.
        val rows = mutableListOf(
            Row("Built-in sounds" + if (chosen.isBlank()) ", active" else "",
                R.drawable.ic_volume_up, if (chosen.isBlank()) R.attr.ttOperator else 0, ""))
        themes().forEach { t ->
            rows += Row(t + if (t == chosen) ", active" else "", R.drawable.ic_folder,
                if (t == chosen) R.attr.ttOperator else 0, t)
        }
        adapter.update(rows)
    }

    private fun onRow(row: Row) {
        // In edit mode only rows tagged with a Sounds.Ev do anything.
        if (editing != null) {
            (row.tag as? Sounds.Ev)?.let { eventMenu(it) }
            return
        }
        val theme = row.tag as? String ?: return
        if (theme.isEmpty()) {
            // Built-in sounds can't be edited, renamed or deleted; they can only be used or copied
            // into a real theme.
            choose("Built-in sounds", listOf("Use", "Copy into a new theme")) { i ->
                if (i == 0) use("") else copyTheme("", "My theme")
            }
            return
        }
        // The indexes in the when below must follow the order of this list.
        choose(theme, listOf("Use", "Edit sounds", "Copy", "Export to a folder", "Rename", "Delete")) { i ->
            when (i) {
                0 -> use(theme)
                1 -> { editing = theme; showEvents() }
                2 -> copyTheme(theme, "$theme copy")
                3 -> { pendingExport = theme; exportDir.launch(null) }
                4 -> prompt("Rename theme", theme) { name ->
                    val safe = clean(name)
                    // Nothing changes unless the cleaned name is non-blank and renameTo succeeds;
                    // an active theme's preference is moved to the new name so it doesn't point at
                    // a missing folder.
                    if (safe.isNotBlank() && File(dir, theme).renameTo(File(dir, safe))) {
                        if (prefs.soundTheme == theme) use(safe)
                        showThemes()
                    }
                }
                5 -> confirm("Delete theme", "Delete $theme?", "Delete") {
                    File(dir, theme).deleteRecursively()
                    // Deleting the active theme falls back to built-in sounds.
                    if (prefs.soundTheme == theme) use("")
                    showThemes()
                }
            }
        }
    }

    /** A theme name safe to use as a folder name. */
    private fun clean(name: String) = name.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_")

    private fun use(theme: String) {
        // The preference is written before sounds.reload runs, and showThemes then moves the
        // active marker.
        prefs.edit { putString("sound_theme", theme) }
        sounds.reload()
        say(if (theme.isBlank()) "Built-in sounds" else "Using $theme")
        showThemes()
    }

    private fun create(): AlertDialog =
        prompt("New sound theme", "My theme", "Theme name") { name ->
            val safe = clean(name)
            if (safe.isBlank()) return@prompt
            // If the folder already exists, mkdirs leaves it as is and that existing theme is
            // opened for editing.
            File(dir, safe).mkdirs()
            editing = safe
            showEvents()
            say("Theme created. Choose an event to give it a sound. Events without a sound use the built-in one.")
        }

    private fun copyTheme(from: String, suggested: String): AlertDialog =
        prompt("Copy theme", suggested, "Theme name") { name ->
            val safe = clean(name)
            if (safe.isBlank()) return@prompt
            // The target may already exist; overwrite = true replaces files with the same name.
            val target = File(dir, safe).apply { mkdirs() }
            // An empty from means the built-in sounds.
            if (from.isNotEmpty()) {
                File(dir, from).listFiles()?.forEach { it.copyTo(File(target, it.name), overwrite = true) }
            } else {
                // Seed one file per event from the built-in sounds.
                Sounds.EVENTS.forEach { e ->
                    resources.openRawResource(e.builtIn).use { input ->
                        FileOutputStream(File(target, "${e.key}.ogg")).use { input.copyTo(it) }
                    }
                }
            }
            showThemes()
            say("Copied")
        }

    // Editing one theme's events.

    private fun showEvents() {
        // Does nothing outside edit mode.
        val theme = editing ?: return
        title = "Edit $theme"
        adapter.update(Sounds.EVENTS.map { e ->
            val file = sounds.themeFile(theme, e.key)
            Row("${e.title}: ${file?.name ?: "built-in sound"}", R.drawable.ic_volume_up,
                if (file != null) R.attr.ttOperator else 0, e)
        })
    }

    private fun eventMenu(event: Sounds.Ev) {
        val theme = editing ?: return
        val file = sounds.themeFile(theme, event.key)
        val options = mutableListOf("Play", "Choose a sound file")
        // The third option exists only when the theme has its own file, so index 2 never comes
        // with a null file.
        if (file != null) options += "Use the built-in sound"
        choose(event.title, options) { i ->
            when (i) {
                // A theme file is previewed directly; otherwise the event is played by key.
                0 -> if (file != null) sounds.previewFile(file) else sounds.play(event.key, true)
                1 -> { pendingEvent = event.key; pickSound.launch(arrayOf("audio/*")) }
                // Removing the file returns the event to the built-in sound; reload and showEvents
                // make that visible.
                2 -> { file?.delete(); sounds.reload(); showEvents() }
            }
        }
    }

    private fun setEventSound(uri: Uri) {
        val theme = editing ?: return
        val event = pendingEvent ?: return
        // Falls back to "sound.ogg" when the display name can't be read.
        val name = DocumentFile.fromSingleUri(this, uri)?.name ?: "sound.ogg"
        // The default "ogg" applies when the name has no dot: "Bell.MP3" gives "mp3", "beep" gives
        // "ogg".
        val ext = name.substringAfterLast('.', "ogg").lowercase()
        if (ext !in Sounds.EXTS) { say("Use an ogg, wav, mp3, m4a, opus or flac file."); return }
        // One file per event: drop any earlier extension of the same event.
        Sounds.EXTS.forEach { File(File(dir, theme), "$event.$it").delete() }
        // Stored as the event key plus the chosen extension, e.g. user_join.wav.
        val target = File(File(dir, theme), "$event.$ext")
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { input.copyTo(it) }
        }
        sounds.reload()
        showEvents()
        // Plays the stored file at once as confirmation.
        sounds.previewFile(target)
    }

    // Importing.

    /** The file name to store for a sound file named after an event, or null if it isn't one. */
    private fun validName(entry: String): String? {
        // Example: "user_join.OGG" gives base user_join and ext ogg, so it returns "user_join.ogg"
        // if user_join is an event key; "notes.txt" or a name without a dot gives null. The
        // extension is lowercased, but the base must match a key exactly.
        val base = entry.substringBeforeLast('.')
        val ext = entry.substringAfterLast('.', "").lowercase()
        return base.takeIf { ext in Sounds.EXTS && Sounds.EVENTS.any { e -> e.key == it } }
            ?.let { "$it.$ext" }
    }

    /**
     * Unpack a zip of sound files into a theme named after the archive.
     * Entries are matched by event basename; anything else is skipped.
     */
    private fun importZip(uri: Uri) {
        val name = DocumentFile.fromSingleUri(this, uri)?.name ?: "Imported"
        // Only the last extension is dropped: "Retro.zip" becomes theme "Retro". Files land in an
        // existing folder of that name if there is one.
        val themeName = clean(name.substringBeforeLast('.'))
        val themeDir = File(dir, themeName)
        val created = themeDir.mkdirs()
        var count = 0
        var error: String? = null
        var partial: File? = null
        try {
            ZipInputStream(contentResolver.openInputStream(uri)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Only the last path segment counts, so folders inside the archive are
                    // flattened and every kept entry lands directly in the theme folder.
                    val target = validName(entry.name.substringAfterLast('/'))
                    if (target != null) {
                        // ZipInputStream reads end at the current entry's end, so copyTo writes
                        // exactly one entry.
                        partial = File(themeDir, target)
                        FileOutputStream(partial).use { zip.copyTo(it) }
                        partial = null
                        count++
                    }
                }
            }
        } catch (e: Exception) {
            // An unreadable archive keeps whatever sounds were unpacked before the failure, drops
            // the one it broke off in, and the failure is told.
            partial?.delete()
            error = "The archive could not be read: ${e.message ?: e.javaClass.simpleName}."
        }
        // With no sounds unpacked, a folder made here is removed and the failure, or else the
        // naming rule, is explained.
        if (count == 0) {
            if (created) themeDir.deleteRecursively()
            info("Import", error ?: "No sounds were found. Sound files must be named after the events, for example user_join.ogg.")
            return
        }
        if (error != null) info("Import", "$error Imported $themeName with $count sounds.")
        else say("Imported $themeName with $count sounds")
        showThemes()
    }

    /** Copy a folder of sound files the user picked into a new theme. */
    private fun importFolder(tree: Uri) {
        val source = DocumentFile.fromTreeUri(this, tree) ?: return
        // The theme is named after the picked folder, or "Imported" when its name is unknown.
        val themeName = clean(source.name ?: "Imported")
        val themeDir = File(dir, themeName)
        val created = themeDir.mkdirs()
        var count = 0
        // Only the tree's top-level files are examined; names that validName rejects are skipped.
        source.listFiles().forEach { file ->
            val target = validName(file.name ?: "") ?: return@forEach
            contentResolver.openInputStream(file.uri)?.use { input ->
                FileOutputStream(File(themeDir, target)).use { input.copyTo(it) }
            }
            count++
        }
        if (count == 0) {
            if (created) themeDir.deleteRecursively()
            info("Import", "No sounds were found. Sound files must be named after the events, for example user_join.ogg.")
            return
        }
        say("Imported $themeName with $count sounds")
        showThemes()
    }

    private fun exportTo(tree: Uri) {
        val theme = pendingExport ?: return
        val out = DocumentFile.fromTreeUri(this, tree) ?: return
        // Creates a subfolder named after the theme; if that fails, files go straight into the
        // picked folder.
        val folder = out.createDirectory(theme) ?: out
        File(dir, theme).listFiles()?.forEach { file ->
            val target = folder.createFile("application/octet-stream", file.name) ?: return@forEach
            contentResolver.openOutputStream(target.uri)?.use { o ->
                FileInputStream(file).use { it.copyTo(o) }
            }
        }
        say("Exported")
    }
}
