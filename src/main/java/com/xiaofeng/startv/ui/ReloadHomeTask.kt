/*
 * Fetches the library's home data, replaces the classes and the grid items, resets page to 1, then
 * rebuilds the category row. A failure shows a long toast, and the spinner is hidden either way.
 */
package com.xiaofeng.startv.ui

import android.view.View
import android.widget.Toast
import com.xiaofeng.startv.core.Library

internal suspend fun HomeActivity.reloadHomeTask(l: Library) {
    try {
        val h = cms.home(l)
        classes = h.classes; page = 1; pagecount = h.pagecount
        adapter.setItems(h.list)
        buildClassRow()
    } catch (e: Exception) {
        Toast.makeText(this, "媒体库加载失败：" + e.message, Toast.LENGTH_LONG).show()
    } finally { loading.visibility = View.GONE }
}
