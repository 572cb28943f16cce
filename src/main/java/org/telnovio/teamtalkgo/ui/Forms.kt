/*
 * Sizes, colours and the form builders the screens are made of. The builders add one view to the
 * column they are called on, in the text size of the settings, and return it; BaseActivity offers
 * them with the column as first argument too.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import org.telnovio.teamtalkgo.Prefs

fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

/** The body text size in sp, from the text size setting. */
fun baseTextSp(c: Context): Float = when (Prefs(c).textSize) { "large" -> 20f; "huge" -> 24f; else -> 16f }

/** The colour a theme attribute points at. */
fun themeColor(c: Context, attr: Int): Int {
    val tv = TypedValue()
    if (!c.theme.resolveAttribute(attr, tv, true)) return 0
    return if (tv.resourceId != 0) c.getColor(tv.resourceId) else tv.data
}

/** Sets the text only when it differs, so screen readers and layout are not disturbed. */
fun textIfNew(v: TextView, text: CharSequence) { if (v.text.toString() != text.toString()) v.text = text }

internal fun newButton(c: Context, label: String, icon: Int): MaterialButton = MaterialButton(c).apply {
    text = label
    isAllCaps = false
    setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(c))
    minHeight = dp(c, 56)
    // Narrow padding, so that four buttons in a row keep their words whole.
    setPaddingRelative(dp(c, 8), paddingTop, dp(c, 8), paddingBottom)
    // The icon keeps its own colours.
    if (icon != 0) { setIconResource(icon); iconTint = null; iconSize = dp(c, 18); iconPadding = dp(c, 4); iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START }
}

private fun LinearLayout.add(v: View): Unit = addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 4) })

fun LinearLayout.heading(text: String) {
    add(TextView(context).apply {
        this.text = text
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(context) + 4f)
        setPadding(0, dp(context, 16), 0, dp(context, 4))
        ViewCompat.setAccessibilityHeading(this, true)
    })
}

/** A label over an edit box; the label names the box for screen readers. */
fun LinearLayout.field(label: String, value: String, inputType: Int = InputType.TYPE_CLASS_TEXT, multiline: Boolean = false): EditText {
    val l = TextView(context).apply { text = label; setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(context) - 2f) }
    val e = EditText(context).apply {
        id = View.generateViewId()
        this.inputType = if (multiline) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType
        if (multiline) minLines = 3
        setText(value)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(context))
        minHeight = dp(context, 48)
    }
    l.labelFor = e.id
    add(l); addView(e, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return e
}

fun LinearLayout.text(text: String): TextView = TextView(context).apply {
    this.text = text
    setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(context))
    setPadding(0, dp(context, 4), 0, dp(context, 4))
}.also { add(it) }

fun LinearLayout.button(label: String, onClick: () -> Unit): MaterialButton =
    newButton(context, label, 0).apply { setOnClickListener { onClick() } }.also { add(it) }

fun LinearLayout.toggle(label: String, checked: Boolean): MaterialSwitch = MaterialSwitch(context).apply {
    text = label
    isChecked = checked
    setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(context))
    minHeight = dp(context, 48)
}.also { add(it) }
