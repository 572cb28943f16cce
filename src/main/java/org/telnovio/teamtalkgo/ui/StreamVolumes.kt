/*
 * Two sliders under the player: how loud the stream goes into the channel and how loud I hear my
 * own stream. They act on the service's media streamer; refresh() brings them to its values.
 */
package org.telnovio.teamtalkgo.ui

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.telnovio.teamtalkgo.tt.MediaStreamer

/**
 * The sliders are built when the object is created. refresh moves them to the streamer's values,
 * and a slider move goes straight to the streamer.
 */
class StreamVolumes(private val activity: BaseActivity) {
    val view: LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * view must be initialised before these two lines because bar adds to it, and their order puts
     * the stream slider above the one for my own stream.
     */
    private val stream = bar("Stream volume") { m, p -> m.setVolumePercent(p) }
    private val mine = bar("How loud I hear my stream") { m, p -> m.setMyVolume(p) }

    private fun bar(label: String, set: (MediaStreamer, Int) -> Unit): SeekBar {
        val pct = TextView(activity).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(activity)); minWidth = dp(activity, 56); text = "0%" }
        val sb = SeekBar(activity).apply { max = 100; contentDescription = label }
        // The streamer is looked up at each change, so a move made while there is no service or
        // streamer is dropped and not kept for later.
        sb.setOnSeekBarChangeListener(PercentSeekBarListener(pct, sb) { p -> activity.svc?.media?.let { set(it, p) } })
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(sb, LinearLayout.LayoutParams(0, dp(activity, 48), 1f))
            addView(pct, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = android.view.Gravity.CENTER_VERTICAL })
        }
        view.addView(TextView(activity).apply { text = label; setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(activity) - 1f) })
        view.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return sb
    }

    fun refresh() {
        // Without a service or streamer the sliders keep their last positions.
        val m = activity.svc?.media ?: return
        // A slider is assigned only when its value differs from the streamer's; both run from 0 to
        // 100, as max is 100.
        if (stream.progress != m.volume) stream.progress = m.volume
        if (mine.progress != m.myVolume) mine.progress = m.myVolume
    }
}
