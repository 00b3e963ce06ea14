package com.xiaofeng.startv

import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.ui.HomeActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class HomeTest : AppTest() {
    @Test
    fun launcherOpensHomeWithLibraryClassesAndPosters() {
        useLibraries(Stub.json)
        val home = launchLauncher().get()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertTrue(home is HomeActivity)
        val grid = home.all<RecyclerView>().single()
        settle(what = "posters") { grid.adapter!!.itemCount > 0 }
        val shown = texts(home.content())
        for (t in listOf("直播", "搜索", "收藏", "历史", "设置", "STUB JSON", "全部", "电影", "电视剧", "动漫")) assertTrue("$t in $shown", t in shown)
        assertTrue("星光电影院" in texts(home.content()))
        assertTrue(home.textView("全部").isSelected)
        home.textView("电影").performClick()
        assertTrue(home.textView("电影").isSelected)
        assertFalse(home.textView("全部").isSelected)
    }
}
