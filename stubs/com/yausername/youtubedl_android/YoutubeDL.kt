/*
 * Stand-in for the youtubedl-android library (com.yausername.youtubedl_android), which no registry
 * here serves: only the members the app calls. It hands on to the machine's yt-dlp (Debian's
 * package), run as a process with the python3 that the yt-dlp script names.
 */
package com.yausername.youtubedl_android

import android.content.Context
import com.yausername.youtubedl_android.mapper.VideoInfo
import java.io.File
import org.json.JSONObject

object YoutubeDL {
    // Read by tt/YtDlpWorker through reflection: the interpreter, and the folder that holds the
    // yt_dlp module (put on the Python path).
    private var pythonPath: File? = null
    private var ytdlpPath: File? = null

    enum class UpdateChannel { _STABLE }
    // NOT_UPDATABLE: yt-dlp is a system package here, updated by the system, never by the app.
    enum class UpdateStatus { DONE, NOT_UPDATABLE }

    @JvmStatic fun getInstance() = this

    @Synchronized
    fun init(ctx: Context) {
        if (ytdlpPath != null) return
        val script = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "yt-dlp") }.firstOrNull { it.canExecute() }
            ?: throw IllegalStateException("yt-dlp is not installed.")
        val py = File(script.useLines { it.first() }.removePrefix("#!").trim().substringBefore(' '))
        pythonPath = py
        ytdlpPath = File(run(listOf(py.path, "-c", "import os, yt_dlp; print(os.path.dirname(yt_dlp.__path__[0]))")).trim())
    }

    fun execute(request: YoutubeDLRequest) = YoutubeDLResponse(ytDlp(request.buildCommand()))

    fun getInfo(request: YoutubeDLRequest): VideoInfo {
        val o = JSONObject(ytDlp(request.buildCommand() + "--dump-json").trim().lines().last())
        val h = o.optJSONObject("http_headers")
        return VideoInfo(o.optString("url").ifEmpty { null }, o.optString("title").ifEmpty { null },
            h?.keys()?.asSequence()?.associateWith { h.getString(it) })
    }

    fun updateYoutubeDL(ctx: Context, channel: UpdateChannel) = UpdateStatus.NOT_UPDATABLE

    private fun ytDlp(args: List<String>): String {
        val py = pythonPath ?: throw IllegalStateException("YoutubeDL.init was not called.")
        return run(listOf(py.path, "-m", "yt_dlp") + args)
    }

    // Runs a command with the yt_dlp folder on the Python path; stdout, or stderr as the error.
    private fun run(cmd: List<String>): String {
        val err = File.createTempFile("ytdlp", ".err")
        try {
            val pb = ProcessBuilder(cmd).redirectError(err)
            ytdlpPath?.let { pb.environment()["PYTHONPATH"] = it.path }
            val p = pb.start()
            p.outputStream.close()
            val out = p.inputStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IllegalStateException(err.readText().trim().ifEmpty { "yt-dlp failed." })
            return out
        } finally { err.delete() }
    }
}

class YoutubeDLResponse(val out: String)
