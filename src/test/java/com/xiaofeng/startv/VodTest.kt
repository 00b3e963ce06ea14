package com.xiaofeng.startv

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.AppDb
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.ui.DetailActivity
import com.xiaofeng.startv.ui.EpisodeAdapter
import com.xiaofeng.startv.ui.HomeActivity
import com.xiaofeng.startv.ui.PlayerActivity
import com.xiaofeng.startv.ui.SearchActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class VodTest : AppTest() {
    private fun PlayerActivity.streamUri(): String {
        val view = all<PlayerView>().single()
        settle(what = "media item") { view.player?.currentMediaItem != null }
        return view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    }

    private fun DetailActivity.episodes(): RecyclerView {
        settle(what = "episodes") { all<RecyclerView>().any { it.adapter is EpisodeAdapter } }
        return all<RecyclerView>().first { it.adapter is EpisodeAdapter }.also { grid ->
            settle { grid.findViewHolderForAdapterPosition(0) != null }
        }
    }

    @Test
    fun categoryPosterOpensDetailAndEpisodePlays() {
        useLibraries(Stub.json)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val grid = home.all<RecyclerView>().single()
        settle(what = "classes") { texts(home.content()).contains("电视剧") }
        home.textView("电视剧").performClick()
        settle(what = "category") { texts(home.content()).contains("长街故事") && !texts(home.content()).contains("星光电影院") }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = startedBy(home, DetailActivity::class.java)
        val episodes = detail.episodes()
        val shown = texts(detail.content())
        for (t in listOf("长街故事", "导演：钱导", "stub高清", "stub备用", "第1集", "老街坊的日常。")) assertTrue("$t in $shown", t in shown)
        episodes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val player = startedBy(detail, PlayerActivity::class.java)
        assertTrue(player.streamUri().endsWith("/files/video/index.m3u8?v=5-1-2"))
    }

    @Test
    fun xmlLibraryDetailReversesEpisodesAndSwapsSource() {
        useLibraries(Stub.xml, Stub.json)
        val detail = Robolectric.buildActivity(DetailActivity::class.java,
            android.content.Intent().putExtra("libKey", Stub.xmlApi).putExtra("vodId", "6")).setup().get()
        val episodes = detail.episodes()
        assertEquals("第1集", (episodes.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
        detail.textView("正序 ↓").performClick()
        settle { (episodes.findViewHolderForAdapterPosition(0)?.itemView as? TextView)?.text == "第12集" }
        episodes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = startedBy(detail, PlayerActivity::class.java)
        assertTrue(player.streamUri().endsWith("v=6-1-12"))
        // 换源 finds the same title in the JSON library and opens it there.
        detail.textView("换源").performClick()
        settle(what = "sources") { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        pickInDialog(0)
        val other = org.robolectric.Shadows.shadowOf(detail).nextStartedActivity
        assertEquals(Stub.jsonApi, other.getStringExtra("libKey"))
        assertEquals("6", other.getStringExtra("vodId"))
    }

    @Test
    fun playerSwitchesEpisodeAndLineResumesAndAdvances() {
        useLibraries(Stub.json)
        val controller = openVod("9", 0, 0)
        val player = controller.get()
        assertTrue(player.streamUri().endsWith("v=9-1-1"))
        player.textView("选集").performClick(); pickInDialog(3)
        settle { player.streamUri().endsWith("v=9-1-4") }
        player.textView("线路").performClick(); pickInDialog(1)
        settle { player.streamUri().endsWith("v=9-2-4") }
        player.nextEpisode()
        settle { player.streamUri().endsWith("v=9-2-5") }
        // Pausing saves the position; the same episode and line resume from it.
        player.all<PlayerView>().single().player!!.seekTo(1500)
        controller.pause()
        settle(what = "history") { runBlocking { AppDb.db.history().get(Stub.jsonApi, "9") } != null }
        val saved = runBlocking { AppDb.db.history().get(Stub.jsonApi, "9") }!!
        assertEquals(listOf("第5集", "stub备用", 1500L), listOf(saved.episodeName, saved.lineName, saved.positionMs))
        controller.stop().destroy()
        val view = openVod("9", 1, 4).get().all<PlayerView>().single()
        settle(what = "resume") { view.player?.currentMediaItem != null }
        assertEquals(1500L, view.player!!.currentPosition)
    }

    @Test
    fun searchFindsTitlesAcrossLibrariesAndSaysWhenNothingMatches() {
        useLibraries(Stub.json, Stub.xml)
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = search.all<EditText>().single()
        input.setText("星")
        search.textView("搜索").performClick()
        val grid = search.all<RecyclerView>().single()
        settle(what = "results") { grid.adapter!!.itemCount == 4 }
        settle { grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = org.robolectric.Shadows.shadowOf(search).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        input.setText("不存在的片名")
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        settle(what = "no-hit message") { texts(search.content()).any { it.contains("不存在的片名") } || ShadowToast.getTextOfLatestToast()?.contains("不存在的片名") == true }
    }

    @Test
    fun failingLibraryShowsHintRetriesOnTapAndAllSitesSwitches() {
        val port = java.net.ServerSocket(0).use { it.localPort }
        useLibraries(Library("坏站", "http://127.0.0.1:$port/api.php/provide/vod/", 1), Stub.json)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle(what = "hint") { texts(home.content()).any { it.startsWith("坏站暂时不可用") } }
        // The site comes back; a tap on the hint loads it.
        val server = cms.CmsStub.start(port, java.nio.file.Paths.get("stubs/cms"))
        try {
            home.all<TextView>().first { it.text.startsWith("坏站暂时不可用") }.performClick()
            settle(what = "retry") { texts(home.content()).contains("星光电影院") }
        } finally { server.stop(0) }
        home.textView("\u5168\u90e8\u7ad9\u70b9\uff082\uff09").performClick()
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(Stub.jsonApi, com.xiaofeng.startv.core.Store.activeLibraryApi())
        settle(what = "switched") { texts(home.content()).contains("星光电影院") }
    }
}
