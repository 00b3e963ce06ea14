package com.xiaofeng.startv.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.Episode

/** 剧集网格：可聚焦的文字格；回调给出在所给列表中的位置。 */
class EpisodeAdapter(private val episodes: List<Episode>, private val onClick: (Episode, Int) -> Unit) :
    RecyclerView.Adapter<EpisodeAdapter.VH>() {
    inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val tv = ctx.label("", 13f, Color.WHITE).apply {
            isFocusable = true; isClickable = true; gravity = Gravity.CENTER
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(ctx.dp(8), ctx.dp(10), ctx.dp(8), ctx.dp(10))
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(ctx.dp(3), ctx.dp(3), ctx.dp(3), ctx.dp(3)) }
        }
        return VH(tv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = episodes[position]
        holder.tv.text = ep.name
        holder.tv.background = focusCardBg(false)
        holder.tv.setOnFocusChangeListener { v, f -> v.background = focusCardBg(f) }
        holder.tv.setOnClickListener { onClick(ep, position) }
    }

    override fun getItemCount() = episodes.size
}
