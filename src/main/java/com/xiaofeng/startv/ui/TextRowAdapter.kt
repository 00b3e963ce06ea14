/*
 * Binds a fixed list of strings to focusable text rows in a RecyclerView and passes the clicked
 * row's index to onClick. The row at index selected is drawn gold, and -1 marks none.
 */
package com.xiaofeng.startv.ui

import android.graphics.Color
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TextRowAdapter(private val texts: List<String>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<TextRowAdapter.VH>() {
    inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    /**
     * Setting this does not rebind any row by itself; the colour changes only when the adapter
     * rebinds.
     */
    var selected = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val tv = ctx.label("", 14f).apply {
            isFocusable = true; isClickable = true
            setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        return VH(tv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.tv.text = texts[position]
        holder.tv.setTextColor(if (position == selected) GOLD else Color.WHITE)
        // The background is reset on every bind because a recycled view may still carry the
        // focused stroke.
        holder.tv.background = focusCardBg(false)
        holder.tv.setOnFocusChangeListener { v, f -> v.background = focusCardBg(f) }
        // Passes the position captured at bind time, which is correct because texts never changes
        // in this adapter.
        holder.tv.setOnClickListener { onClick(position) }
    }

    override fun getItemCount() = texts.size
}
