/*
 * Builds the home screen in code: a top bar of navigation buttons, a library row and a category
 * row that scroll sideways, a hint text, a poster grid and a progress bar. Fields such as classes,
 * page, pagecount, loadingMore, adapter and loading are internal so the loading helpers in this
 * package can update them. When the grid scrolls near its end, it asks for the next page, but only
 * if no load is running and more pages remain. onResume rebuilds the rows and reloads when the
 * active library's api differs from lib.
 */
package com.xiaofeng.startv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.xiaofeng.startv.core.CmsClient
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.Store
import com.xiaofeng.startv.core.VodClass
import com.xiaofeng.startv.repair.SourcePickerUi
import com.xiaofeng.startv.repair.UiRepair

/** 首页：当前影视库的分类 + 海报网格，分页懒加载；右上角进入直播平台 */
class HomeActivity : AppCompatActivity() {

    internal val cms = CmsClient()
    private var lib: Library? = null
    internal var classes = emptyList<VodClass>()
    /**
     * A null value means the "all" chip is selected.
     */
    private var curClass: VodClass? = null
    /**
     * This is the last page loaded, counted from 1. Together with pagecount from the last
     * response, it decides whether scrolling may fetch more.
     */
    internal var page = 1
    internal var pagecount = 1
    /**
     * This is true while a next-page request is running. It stops scroll callbacks from starting a
     * second request.
     */
    internal var loadingMore = false

    internal lateinit var adapter: PosterAdapter
    internal lateinit var loading: ProgressBar
    private lateinit var libRow: LinearLayout
    private lateinit var classRow: LinearLayout
    private lateinit var grid: RecyclerView
    private lateinit var hint: MaterialTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A width of 600dp or more counts as a TV layout. The result, 5 columns or 3, sets both
        // the grid span and the prefetch threshold.
        val isTv = resources.configuration.screenWidthDp >= 600
        val cols = if (isTv) 5 else 3

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(16), dp(12), dp(16), dp(8)) }

        // 顶栏：标题 | 右侧导航按钮
        val top = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // A zero width with weight 1 makes the title take the free width, which pushes the nav
        // buttons to the right edge.
        top.addView(label("星视界TV · 修复版", 20f, GOLD, bold = true).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        top.addView(navButton("直播") { startActivity(Intent(this, LiveActivity::class.java)) })
        top.addView(navButton("搜索") { startActivity(Intent(this, SearchActivity::class.java)) })
        top.addView(navButton("收藏") { startActivity(Intent(this, CollectActivity::class.java)) })
        top.addView(navButton("历史") { startActivity(Intent(this, HistoryActivity::class.java)) })
        top.addView(navButton("设置") { startActivity(Intent(this, SettingActivity::class.java)) })
        root.addView(top)

        // 影视库行（可横滑）
        libRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(libRow) })
        // 分类行
        classRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(classRow) })

        hint = MaterialTextView(this).apply {
            setTextColor(TEXT2); textSize = 15f; visibility = View.GONE; setPadding(0, dp(24), 0, 0)
        }
        root.addView(hint)

        // Tapping a poster opens its details by libKey and id. The adapter gets the same column
        // count as the grid.
        adapter = PosterAdapter { item ->
            DetailActivity.open(this, item.libKey, item.id)
        }.apply { setColumns(cols) }
        grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@HomeActivity, cols)
            this.adapter = this@HomeActivity.adapter
            // A zero height with weight 1 lets the grid fill the vertical space left between the
            // rows and the progress bar.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    val lm = rv.layoutManager as GridLayoutManager
                    // Example: with 3 columns and 30 items, the next page is requested once the
                    // last visible position reaches 24, which is 30 minus 6.
                    if (!loadingMore && page < pagecount && lm.findLastVisibleItemPosition() >= this@HomeActivity.adapter.itemCount - cols * 2) loadMore()
                }
            })
        }
        root.addView(grid)
        loading = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(loading)

        setContentView(root)
        buildLibRow(libRow)
        reloadHome()

        // 首次无影视库：直接进直播平台
        if (Store.libraries().isEmpty() && savedInstanceState == null) {
            startActivity(Intent(this, LiveActivity::class.java).apply { putExtra("autoplay", true) })
        }
    }

    override fun onResume() {
        super.onResume()
        val active = Store.activeLibrary()
        // 影视库被切换则重载
        if (active?.api != lib?.api) { buildLibRow(libRow); reloadHome() }
    }

    fun buildLibRow(row: LinearLayout) = SourcePickerUi.buildLibRow(this, row)

    fun buildClassRow() {
        classRow.removeAllViews()
        // An "all" entry with an empty id goes first. The highlighted chip is the one whose id
        // matches curClass's id, or the empty id when curClass is null.
        val all = listOf(VodClass("", "全部")) + classes
        // The click stores the choice, with "all" stored as null. It then rebuilds the row so the
        // highlight moves, and loads page 1.
        for (c in all) classRow.addView(chip(c.name, (curClass?.id ?: "") == c.id) { curClass = if (c.id == "") null else c; buildClassRow(); loadCategory(1) })
    }

    /**
     * The flag is set before the request starts. The task's finally block clears it.
     */
    private fun loadMore() { loadingMore = true; loadCategory(page + 1) }

    private fun loadCategory(pg: Int) = UiRepair.loadCategory(this, pg)

    internal fun reloadHome() = UiRepair.reloadHome(this)
}
