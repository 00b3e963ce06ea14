/*
 * Loads one page of posters. With no category it calls cms.home and does not pass pg, otherwise it
 * calls cms.category. Page 1 replaces the grid items and later pages append to them. Whether it
 * succeeds or fails, the spinner is hidden and loadingMore is cleared.
 */
package com.xiaofeng.startv.ui

import android.view.View
import android.widget.Toast
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.VodClass

internal suspend fun HomeActivity.loadCategoryTask(c: VodClass?, l: Library, pg: Int) {
    try {
        val res = if (c == null) cms.home(l) else cms.category(l, c.id, pg)
        page = pg; pagecount = res.pagecount
        if (pg == 1) adapter.setItems(res.list) else adapter.addItems(res.list)
    } catch (e: Exception) {
        Toast.makeText(this, "加载失败：" + e.message, Toast.LENGTH_SHORT).show()
    } finally {
        loading.visibility = View.GONE
        loadingMore = false
    }
}
