/*
 * Keeps a percent label and the seek bar's accessibility state description in step with its
 * progress, and passes only changes the user made on to a callback.
 */
package org.telnovio.teamtalkgo.ui

import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.ViewCompat

class PercentSeekBarListener(
    private val pct: TextView,
    private val bar: SeekBar,
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
        pct.text = "$p%"
        ViewCompat.setStateDescription(bar, "$p%")
        // Progress set from code still updates the label, but it does not call onChange, so
        // callers can set the bar without an echo.
        if (fromUser) {
            onChange(p)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar?) {}

    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
