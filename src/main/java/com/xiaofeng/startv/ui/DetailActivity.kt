/*
 * Shows one video's detail screen. onCreate reads a library key and video id from the intent that
 * open fills in, shows a spinner, loads the detail through CmsClient inside lifecycleScope and
 * passes it to render. The layout builder stacks a cover and metadata header, a favourite toggle
 * stored in AppDb, a source-swap button, a sideways row of line chips and an episode grid.
 * renderShowLine rebuilds the chips and the grid whenever a chip is picked, and episode taps open
 * PlayerActivity. swapSource searches every other library at the same time for the same title and
 * reopens this screen on the chosen hit.
 */
package com.xiaofeng.startv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.xiaofeng.startv.core.AppDb
import com.xiaofeng.startv.core.CmsClient
import com.xiaofeng.startv.core.FavEntity
import com.xiaofeng.startv.core.Store
import com.xiaofeng.startv.core.VodDetail
import com.xiaofeng.startv.repair.UiRepair
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/** 详情页：金色标题 · 播放地址标签切换 · 包含剧集网格 · 集数进播放器 */
class DetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Both extras are required, because onCreate closes the screen at once if either is
         * missing.
         */
        fun open(ctx: Context, libKey: String, vodId: String) {
            ctx.startActivity(Intent(ctx, DetailActivity::class.java)
                .putExtra("libKey", libKey).putExtra("vodId", vodId))
        }
    }

    /**
     * One client serves both the detail load and the swapSource searches of this screen.
     */
    private val cms = CmsClient()
    private var detail: VodDetail? = null
    /**
     * Index into playLines of the line whose episodes are showing. The first render sets it to 0
     * and each chip tap resets it.
     */
    private var lineIdx = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() returns Unit, so this closes the activity and leaves onCreate before any layout
        // is built.
        val libKey = intent.getStringExtra("libKey") ?: return finish()
        val vodId = intent.getStringExtra("vodId") ?: return finish()
        // This is null when no stored library has the key. That case is checked only after the
        // content view is set, so the spinner stays visible under the toast.
        val lib = Store.libraries().firstOrNull { it.key == libKey }

        val scroll = ScrollView(this).apply { setBackgroundColor(BG) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        scroll.addView(root)
        val loading = ProgressBar(this)
        root.addView(loading)
        setContentView(scroll)

        if (lib == null) { Toast.makeText(this, "该片所在的媒体库已被删除", Toast.LENGTH_LONG).show(); return }
        // The launch is tied to the activity lifecycle. On failure only a toast is shown and the
        // spinner is left in place.
        lifecycleScope.launch {
            try {
                val d = cms.detail(lib, vodId)
                detail = d
                root.removeView(loading)
                render(root, d)
            } catch (e: Exception) {
                Toast.makeText(this@DetailActivity, "详情加载失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** 原始渲染实现：UiRepair.renderDetail 经反射先调用它，再在其上修整。 */
    private fun `render$repairOriginal`(root: LinearLayout, d: VodDetail) {
        // 头部：封面 + 信息
        val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val img = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(120), dp(180))
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // An empty pic skips Glide and leaves a blank 120×180 dp box.
        if (d.pic.isNotEmpty()) Glide.with(this).load(d.pic).into(img)
        head.addView(img)
        val meta = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, 0, 0) }
        meta.addView(label(d.title, 22f, GOLD, true))
        // Empty parts are dropped before joining. For example, "2020", "", "剧情" and "HD" give
        // "2020 · 剧情 · HD" with no doubled separator.
        meta.addView(label(listOf(d.year, d.area, d.typeName, d.remarks).filter { it.isNotEmpty() }.joinToString(" · "), 13f, TEXT2))
        if (d.director.isNotEmpty()) meta.addView(label("导演：${d.director}", 13f, TEXT2))
        if (d.actor.isNotEmpty()) meta.addView(label("演员：${d.actor}", 13f, TEXT2))
        val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // 收藏
        val favBtn = navButton("☆ 收藏") {}
        lifecycleScope.launch {
            val fav = AppDb.db.favs().count(d.libKey, d.id) > 0
            favBtn.text = if (fav) "★ 已收藏" else "☆ 收藏"
        }
        favBtn.setOnClickListener {
            lifecycleScope.launch {
                val dao = AppDb.db.favs()
                // The count is checked again at click time instead of reading the label, so the
                // toggle follows what is stored under the (libKey, id) pair.
                if (dao.count(d.libKey, d.id) > 0) {
                    dao.delete(d.libKey, d.id); favBtn.text = "☆ 收藏"
                } else {
                    dao.upsert(FavEntity(d.libKey, d.id, d.title, d.pic, d.remarks)); favBtn.text = "★ 已收藏"
                }
            }
        }
        btnRow.addView(favBtn)
        // 换源
        btnRow.addView(navButton("换源") { swapSource(d) })
        meta.addView(btnRow)
        head.addView(meta)
        root.addView(head)

        if (d.desc.isNotEmpty()) root.addView(label(d.desc, 13f, TEXT2).apply {
            setPadding(0, dp(12), 0, dp(4)); maxLines = 4
        })

        // 播放地址（标签）
        val lineRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val lineScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(lineRow); setPadding(0, dp(10), 0, dp(6)) }
        root.addView(lineScroll)

        // 集数网格（自适应：手机4列/平板8列）
        val cols = if (resources.configuration.screenWidthDp >= 600) 8 else 4
        // Nested scrolling is off so the grid scrolls with the outer ScrollView.
        val epGrid = RecyclerView(this).apply { layoutManager = GridLayoutManager(this@DetailActivity, cols); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); isNestedScrollingEnabled = false }
        root.addView(epGrid)

        // When there are no lines, the chip row stays empty, the grid gets no adapter, and a
        // notice is added below it.
        if (d.playLines.isNotEmpty()) renderShowLine(lineRow, d, epGrid, 0) else root.addView(label("该片暂无播放地址", 14f, TEXT2))
    }

    /**
     * Each chip calls back into this method with its own index. All chips are rebuilt so only the
     * picked one is marked, and the grid gets a new adapter. getOrNull turns an out-of-range index
     * into an empty grid.
     */
    private fun renderShowLine(lineRow: LinearLayout, d: VodDetail, epGrid: RecyclerView, idx: Int) {
        lineIdx = idx
        lineRow.removeAllViews()
        d.playLines.forEachIndexed { i, line ->
            lineRow.addView(chip(line.name, i == idx) { renderShowLine(lineRow, d, epGrid, i) })
        }
        val eps = d.playLines.getOrNull(idx)?.episodes ?: emptyList()
        // The player receives the line index and the tapped episode index; the first callback
        // argument is ignored.
        epGrid.adapter = EpisodeAdapter(eps) { _, ei -> PlayerActivity.openVod(this, d, idx, ei) }
    }

    private fun swapSource(d: VodDetail) {
        val others = Store.libraries().filter { it.key != d.libKey }
        if (others.isEmpty()) { Toast.makeText(this, "没有其他媒体库可换", Toast.LENGTH_SHORT).show(); return }
        lifecycleScope.launch {
            val results = others.map { lib ->
                async {
                    // A failing library gives an empty list instead of throwing, so one bad
                    // library cannot cancel awaitAll for the others.
                    try { cms.search(lib, d.title).map { lib to it } } catch (e: Exception) { emptyList() }
                }
            }.awaitAll().flatten()
            if (results.isEmpty()) { Toast.makeText(this@DetailActivity, "其他媒体库里没找到同名片", Toast.LENGTH_SHORT).show(); return@launch }
            val names = results.map { (lib, v) -> "${lib.name} · ${v.title} ${v.remarks}" }.toTypedArray()
            AlertDialog.Builder(this@DetailActivity).setTitle("换源").setItems(names) { _, which ->
                val (lib, hit) = results[which]; open(this@DetailActivity, lib.key, hit.id); finish()
            }.show()
        }
    }

    /** 渲染入口：交给 UiRepair */
    private fun render(root: LinearLayout, d: VodDetail) {
        // This is called once, after the detail has loaded and the spinner has been removed.
        UiRepair.renderDetail(this, root, d)
    }
}
