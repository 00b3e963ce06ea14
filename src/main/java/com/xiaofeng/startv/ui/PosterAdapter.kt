/*
 * Backs a poster grid by holding a mutable list of VodItem values and building each card in code:
 * a vertical LinearLayout with an image sized from the parent width and column count, a one-line
 * title and a badge line. Binding is handed to UiRepair.bindPoster with the adapter, holder and
 * position. setColumns must run before cards are created, because card size is computed only in
 * onCreateViewHolder. setItems replaces the list and redraws everything, while addItems appends
 * and reports just the inserted range.
 */
package com.xiaofeng.startv.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.VodItem
import com.xiaofeng.startv.repair.UiRepair

/** 海报网格适配器 —— 2:3 竖版焦点卡 */
class PosterAdapter(private val onClick: (VodItem) -> Unit) :
    RecyclerView.Adapter<PosterAdapter.VH>() {

    /**
     * Public and mutable, so other code can read it; changes made outside setItems and addItems
     * send no change notification to the RecyclerView.
     */
    val items = mutableListOf<VodItem>()
    /**
     * Divides the parent width when sizing cards; it defaults to 3, and a change affects only view
     * holders created afterwards.
     */
    private var columns = 3

    fun setColumns(c: Int) { columns = c }

    fun setItems(list: List<VodItem>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    fun addItems(list: List<VodItem>) {
        // The size before appending is the first inserted position, e.g. 20 existing items plus 10
        // new ones gives an inserted range of positions 20 to 29.
        val start = items.size
        items.addAll(list); notifyItemRangeInserted(start, list.size)
    }

    inner class VH(
        val root: LinearLayout,
        val img: ImageView,
        val title: TextView,
        val badge: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        /**
         * Before layout the RecyclerView may report a width of 0, so the full screen width is used
         * as the basis instead.
         */
        val parentWidth = if (parent.width > 0) parent.width else ctx.resources.displayMetrics.widthPixels
        /**
         * For example, a 1080 px parent with 3 columns and ctx.dp(12) at 24 px gives 360 - 24 =
         * 336 px wide and 504 px tall.
         */
        val cardW = parentWidth / columns - ctx.dp(12)
        val cardH = (cardW * 1.5).toInt() // 2:3 竖版

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            isClickable = true
            setPadding(ctx.dp(4), ctx.dp(4), ctx.dp(4), ctx.dp(6))
            background = focusCardBg(false)
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val img = ImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(cardW, cardH)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#232A32"))
        }
        val title = ctx.label("", 13f).apply {
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(0, ctx.dp(6), 0, 0)
        }
        val badge = ctx.label("", 11f, TEXT2).apply { maxLines = 1 }
        root.addView(img); root.addView(title); root.addView(badge)
        return VH(root, img, title, badge)
    }

    override fun onBindViewHolder(holder: VH, pos: Int) {
        UiRepair.bindPoster(this, holder, pos)
    }

    private fun onPosterClick(item: VodItem) { onClick(item) }

    // 焦点：切换卡片背景 + 轻放大
    private fun onPosterFocus(v: View, f: Boolean) {
        v.background = focusCardBg(f)
        v.scaleX = if (f) 1.05f else 1.0f; v.scaleY = if (f) 1.05f else 1.0f
    }

    override fun getItemCount() = items.size
}
