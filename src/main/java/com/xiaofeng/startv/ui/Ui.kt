/*
 * Shared theme colours and view builders for screens made in code. label creates the base
 * TextView. navButton and chip add focus handling and click handling on top of it. focusCardBg
 * supplies the panel background, and a gold stroke on it marks the focused view.
 */
package com.xiaofeng.startv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.xiaofeng.startv.repair.UiRepair

/** Shared dark theme colours and view helpers. */
val GOLD = Color.parseColor("#E8B33D")
val BG = Color.parseColor("#0B0D10")
val PANEL = Color.parseColor("#171C22")
val TEXT2 = Color.parseColor("#B0B7BF")

/**
 * Converts dp to pixels and truncates the result. Example: at density 2.75, dp(10) gives 27.5,
 * which becomes 27.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

fun Context.dpF(v: Float): Float = v * resources.displayMetrics.density

/** Shared text-only focus card: dark panel + gold stroke on focus; use as view background. */
fun focusCardBg(focused: Boolean): GradientDrawable = GradientDrawable().apply {
    // Each call makes a new drawable, so a view's stroke never affects other views; the radius is
    // 10 raw pixels, not dp.
    setColor(PANEL); cornerRadius = 10f
    if (focused) setStroke(3, GOLD)
}

fun Context.label(text: String, size: Float = 14f, color: Int = Color.WHITE, bold: Boolean = false): TextView =
    TextView(this).apply {
        this.text = text; textSize = size; setTextColor(color)
        // Only fake bold depends on bold; includeFontPadding is cleared on every label.
        if (bold) paint.isFakeBoldText = true; includeFontPadding = false
    }

fun Context.navButton(text: String, onClick: () -> Unit): TextView = label(text, 15f, Color.WHITE).apply {
    isFocusable = true; isClickable = true; setPadding(dp(16), dp(10), dp(16), dp(10))
    background = focusCardBg(false)
    // On each focus change the background is replaced with a new drawable rather than edited in
    // place.
    setOnFocusChangeListener { v, f -> v.background = focusCardBg(f) }
    setOnClickListener { onClick() }
}

/** Category / filter chip (pill). */
private fun Context.`chip$repairOriginal`(text: String, selected: Boolean, onClick: () -> Unit): TextView =
    label(text, 13f, if (selected) Color.parseColor("#1A1A1A") else Color.WHITE).apply {
        isFocusable = true; isClickable = true; setPadding(dp(14), dp(7), dp(14), dp(7))
        val d = GradientDrawable().apply {
            // A radius of 999 is far above half the height, so the ends round fully into a pill.
            setColor(if (selected) GOLD else PANEL); cornerRadius = 999f
        }
        background = d
        setOnFocusChangeListener { v, f ->
            (v.background as? GradientDrawable)?.setStroke(if (f) 3 else 0, GOLD)
        }
        setOnClickListener { onClick() }
    }
/** Category / filter chip (pill). */
fun Context.chip(text: String, selected: Boolean, onClick: () -> Unit): TextView {
    // The public chip's look comes from UiRepair, not from the private builder above.
    return UiRepair.chip(this, text, selected, onClick)
}
