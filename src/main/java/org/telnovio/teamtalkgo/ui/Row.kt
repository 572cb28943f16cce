/*
 * One line of a list screen and the adapter that shows a list of them. A row is its text with an
 * optional icon, tinted by a theme colour attribute (in its own colours when 0), and a tag that
 * the screen reads back when the row is tapped. Heading rows are bold and marked as headings, and
 * desc, when given, is what screen readers say for the row.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

data class Row(
    val text: String,
    val iconRes: Int = 0,
    val iconTintAttr: Int = 0,
    val tag: Any? = null,
    val desc: String? = null,
    val heading: Boolean = false,
)

class RowAdapter(private val c: Context) : BaseAdapter() {
    var rows: List<Row> = emptyList()
        private set

    fun update(rows: List<Row>) { this.rows = rows; notifyDataSetChanged() }

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val r = rows[position]
        val tv = convertView as? TextView ?: TextView(c).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            minHeight = dp(c, 56)
            setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8))
            compoundDrawablePadding = dp(c, 12)
        }
        tv.text = r.text
        tv.contentDescription = r.desc
        tv.setTypeface(null, if (r.heading) Typeface.BOLD else Typeface.NORMAL)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSp(c) + if (r.heading) 2f else 0f)
        ViewCompat.setAccessibilityHeading(tv, r.heading)
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(r.iconRes, 0, 0, 0)
        TextViewCompat.setCompoundDrawableTintList(tv,
            if (r.iconTintAttr != 0) ColorStateList.valueOf(themeColor(c, r.iconTintAttr)) else null)
        return tv
    }
}
