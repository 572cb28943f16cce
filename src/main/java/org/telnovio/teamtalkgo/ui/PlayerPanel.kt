/*
 * Builds a vertical panel that shows the media streamer's state as text above a row of four
 * equal-width controls and the stream volume controls. refresh() reads the service's media
 * streamer and rewrites the status line and the Pause/Play button, then refreshes the volumes.
 * Every control runs its action and then calls refresh(), so the text follows each press. Actions
 * that need a session go through startOrSay, and the activity decides how to run them.
 */
package org.telnovio.teamtalkgo.ui

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.telnovio.teamtalkgo.R
import org.telnovio.teamtalkgo.tt.MediaStreamer
import org.telnovio.teamtalkgo.tt.Session

/**
 * A media streamer panel: current track with its position, Pause/Resume,
 * Stop, Previous and Next, and the stream volumes.
 */
class PlayerPanel(
    private val activity: BaseActivity,
    /** Runs the given play action with a session, as the activity decides. */
    private val startOrSay: (play: (Session) -> Unit) -> Unit,
) {
    /**
     * The root view the host adds to its layout, with the status line, the controls row and the
     * volumes stacked in that order.
     */
    val view: LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    private val now = TextView(activity).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(activity) - 1f)
        setTextColor(themeColor(activity, com.google.android.material.R.attr.colorOnSurface))
        setPadding(dp(activity, 4), dp(activity, 8), dp(activity, 4), dp(activity, 4))
        maxLines = 3
    }
    private val volumes = StreamVolumes(activity)
    /**
     * Assigned in init from the second control; refresh() reads it, so refresh() must not run
     * before init has finished.
     */
    private lateinit var pauseBtn: MaterialButton

    fun refresh() {
        val media = activity.svc?.media
        val item = media?.getCurrent()
        // The cases are tried in order, so a pending resolve is reported before the streaming
        // state. For example, when streaming, not paused, durationMs = 95000 and track index 1 of
        // 3, this gives "Playing: <title>, <elapsed> of <95000 formatted>, 2 of 3."
        val blurb = when {
            media == null || item == null -> "Nothing is playing."
            media.resolving != null -> "Loading ${media.resolving}."
            !media.isStreaming() -> "Stopped. Next: ${item.title}." +
                if (media.playlist.size > 1) " ${media.playlist.size} in the playlist." else ""
            else -> {
                val state = if (media.paused) "Paused: " else "Playing: "
                val time = if (media.durationMs > 0)
                    "${MediaStreamer.fmt(media.elapsedMs)} of ${MediaStreamer.fmt(media.durationMs)}"
                else MediaStreamer.fmt(media.elapsedMs)
                state + item.title + ", " + time +
                    if (media.playlist.size > 1) ", ${media.index + 1} of ${media.playlist.size}." else "."
            }
        }
        textIfNew(now, blurb)
        // Show what the button does next, in text too.
        val playing = media?.isStreaming() == true && !media.paused
        textIfNew(pauseBtn, if (playing) "Pause" else "Play")
        pauseBtn.setIconResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        volumes.refresh()
    }

    /**
     * Every control gets weight 1 with zero width, so the four share the row equally. refresh()
     * runs after each action so that labels and status follow at once.
     */
    private fun ctl(row: LinearLayout, label: String, icon: Int, action: () -> Unit): MaterialButton {
        val b = activity.bigButton(activity, label, icon)
        b.setOnClickListener { action(); refresh() }
        row.addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = dp(activity, 4)
        })
        return b
    }

    init {
        val controlsRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        ctl(controlsRow, "Previous", 0) {
            val m = activity.svc?.media ?: return@ctl
            if (m.playlist.isEmpty()) say(activity, "Nothing to play.")
            else startOrSay { m.previous(it) }
        }
        // While streaming, this button only toggles pause. Otherwise it starts playback through
        // startOrSay. m.paused is read after the toggle, so the spoken word is the new state.
        pauseBtn = ctl(controlsRow, "Pause", R.drawable.ic_play) {
            val m = activity.svc?.media ?: return@ctl
            when {
                m.playlist.isEmpty() -> say(activity, "Choose something to play first.")
                m.isStreaming() -> { m.pauseResume(); say(activity, if (m.paused) "Paused" else "Playing") }
                else -> startOrSay { m.play(it) }
            }
        }
        ctl(controlsRow, "Stop", R.drawable.ic_stop) {
            activity.svc?.media?.let { it.stop(); say(activity, "Stopped") }
        }
        ctl(controlsRow, "Next", 0) {
            val m = activity.svc?.media ?: return@ctl
            if (m.playlist.isEmpty()) say(activity, "Nothing to play.")
            else startOrSay { m.next(it) }
        }
        view.addView(now, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        view.addView(controlsRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        view.addView(volumes.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(activity, 4)
        })
    }
}
