/*
 * Builds a search screen in code: a single-line input and a search button sit above a poster grid
 * with 5 columns when the screen is at least 600 dp wide, otherwise 3. onCreate delegates to
 * SearchRepair.create. The layout method wires both the button and the keyboard search action to
 * SearchRepair, passing the input, the activity and the adapter. searchLibraries queries each
 * given library concurrently through the shared CmsClient and fills the adapter with the merged
 * results.
 */
package com.xiaofeng.startv.ui

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.CmsClient
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.VodItem
import com.xiaofeng.startv.repair.SearchRepair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/** 跨库搜索 —— 海报网格 */
class SearchActivity : AppCompatActivity() {

    val cms = CmsClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        SearchRepair.create(this, savedInstanceState)
    }

    private fun `onCreate$repairOriginal`(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same count goes to the GridLayoutManager and to the adapter, so card widths computed
        // from it fit that many cards per row.
        val cols = if (resources.configuration.screenWidthDp >= 600) 5 else 3

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setPadding(dp(16), dp(12), dp(16), dp(8))
        }

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val input = EditText(this).apply {
            hint = "输入片名，跨全部媒体库搜索"
            setTextColor(Color.WHITE)
            setHintTextColor(TEXT2)
            textSize = 16f
            isSingleLine = true
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
            // Zero width with weight 1 lets the input take all the horizontal space the search
            // button leaves.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        bar.addView(input)

        val adapter = PosterAdapter { DetailActivity.open(this, it.libKey, it.id) }.apply { setColumns(cols) }
        val grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@SearchActivity, cols)
            this.adapter = adapter
            // Height 0 with weight 1 makes the grid fill the vertical space left below the bar.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        }

        fun doSearch() {
            SearchRepair.search(input, this, adapter)
        }
        bar.addView(navButton("搜索") { doSearch() })
        input.setOnEditorActionListener { view, actionId, event ->
            SearchRepair.editorAction(input, this, adapter, view, actionId, event)
        }
        root.addView(bar); root.addView(grid)
        setContentView(root)
        input.requestFocus()
    }

    // 并发搜索各媒体库，单库失败按空结果处理
    private fun searchLibraries(scope: CoroutineScope, libs: List<Library>, kw: String, adapter: PosterAdapter) =
        scope.launch {
            // One async job per library; awaitAll returns results in the order of libs, so the
            // flattened list is grouped by library in that order.
            val results = libs.map { lib ->
                async {
                    try {
                        cms.search(lib, kw)
                    } catch (e: Exception) {
                        emptyList<VodItem>()
                    }
                }
            }.awaitAll().flatten()
            // Replaces the grid contents rather than appending; an empty library list also ends
            // here with no results, so the not-found message is shown.
            adapter.setItems(results)
            if (results.isEmpty()) {
                Toast.makeText(this@SearchActivity, "没搜到「$kw」", Toast.LENGTH_SHORT).show()
            }
        }
}
