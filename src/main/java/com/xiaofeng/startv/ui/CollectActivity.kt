package com.xiaofeng.startv.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.AppDb
import com.xiaofeng.startv.core.VodItem
import kotlinx.coroutines.launch

/** 收藏：海报网格，点击进入详情；从详情返回时重新读取。 */
class CollectActivity : AppCompatActivity() {
    private lateinit var adapter: PosterAdapter
    private lateinit var empty: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cols = if (resources.configuration.screenWidthDp >= 600) 5 else 3
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(16), dp(12), dp(16), dp(8)) }
        root.addView(label("收藏", 20f, GOLD, bold = true))
        empty = label("还没有收藏的影片", 15f, TEXT2).apply { visibility = View.GONE; setPadding(0, dp(24), 0, 0) }
        root.addView(empty)
        adapter = PosterAdapter { DetailActivity.open(this, it.libKey, it.id) }.apply { setColumns(cols) }
        root.addView(RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@CollectActivity, cols)
            this.adapter = this@CollectActivity.adapter
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        })
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            val favs = AppDb.db.favs().getAll()
            adapter.setItems(favs.map { VodItem(it.vodId, it.libKey, it.title, it.pic, it.remarks) })
            empty.visibility = if (favs.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
