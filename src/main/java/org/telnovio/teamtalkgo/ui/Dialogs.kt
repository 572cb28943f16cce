/*
 * The dialog helpers every screen uses: a short message, an information box, a yes/cancel
 * question, a pick from a list, a line of text, and a live slider. Each takes the Context first;
 * BaseActivity offers the same ones as members without it.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A short message; screen readers read toasts out. */
fun say(c: Context, text: String) { Toast.makeText(c, text, Toast.LENGTH_SHORT).show() }

fun info(c: Context, title: String, message: String) {
    MaterialAlertDialogBuilder(c).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
}

fun confirm(c: Context, title: String, message: String, okLabel: String, onOk: () -> Unit) {
    MaterialAlertDialogBuilder(c).setTitle(title).setMessage(message)
        .setPositiveButton(okLabel) { _, _ -> onOk() }.setNegativeButton("Cancel", null).show()
}

/** onPick gets the index of the chosen item. */
fun choose(c: Context, title: String, items: List<String>, onPick: (Int) -> Unit) {
    MaterialAlertDialogBuilder(c).setTitle(title)
        .setItems(items.toTypedArray()) { _, i -> onPick(i) }.setNegativeButton("Cancel", null).show()
}

/** Asks for one line of text, starting from initial; OK hands it on as typed. */
fun prompt(c: Context, title: String, initial: String, hint: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT,
           onOk: (String) -> Unit): AlertDialog {
    val edit = EditText(c).apply {
        this.inputType = inputType; setText(initial); this.hint = hint; contentDescription = hint.ifBlank { null }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(c)); setSelection(initial.length)
    }
    val box = FrameLayout(c).apply { setPadding(dp(c, 20), dp(c, 8), dp(c, 20), 0); addView(edit) }
    return MaterialAlertDialogBuilder(c).setTitle(title).setView(box)
        .setPositiveButton("OK") { _, _ -> onOk(edit.text.toString()) }.setNegativeButton("Cancel", null).show()
}

/** A slider from 0 to max; onChange follows each move the user makes. */
fun slider(c: Context, title: String, value: Int, max: Int, onChange: (Int) -> Unit) {
    val pct = TextView(c).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(c)) }
    val bar = SeekBar(c).apply { this.max = max; contentDescription = title }
    bar.setOnSeekBarChangeListener(PercentSeekBarListener(pct, bar, onChange))
    bar.progress = value
    pct.text = "${bar.progress}%"
    val box = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(c, 20), dp(c, 8), dp(c, 20), 0)
        addView(pct); addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 48)))
    }
    MaterialAlertDialogBuilder(c).setTitle(title).setView(box).setPositiveButton("Done", null).show()
}
