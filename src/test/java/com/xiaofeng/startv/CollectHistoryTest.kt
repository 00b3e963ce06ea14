package com.xiaofeng.startv

import android.content.Intent
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.ui.CollectActivity
import com.xiaofeng.startv.ui.DetailActivity
import com.xiaofeng.startv.ui.HistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CollectHistoryTest : AppTest() {
    private fun detail(id: String) = Robolectric.buildActivity(DetailActivity::class.java,
        Intent().putExtra("libKey", Stub.jsonApi).putExtra("vodId", id)).setup().get()

    private fun RecyclerView.first() = run { settle { findViewHolderForAdapterPosition(0) != null }; findViewHolderForAdapterPosition(0)!!.itemView }

    @Test
    fun favouriteShowsInCollectOpensDetailAndLeavesWhenRemoved() {
        useLibraries(Stub.json)
        val page = detail("2")
        settle(what = "fav button") { texts(page.content()).contains("☆ 收藏") }
        page.textView("☆ 收藏").performClick()
        settle(what = "favourited") { texts(page.content()).contains("★ 已收藏") }

        val collect = Robolectric.buildActivity(CollectActivity::class.java).setup()
        settle(what = "collect") { texts(collect.get().content()).contains("北方的河") }
        collect.get().all<RecyclerView>().single().first().performClick()
        val opened = shadowOf(collect.get()).nextStartedActivity
        assertEquals(listOf(Stub.jsonApi, "2"), listOf(opened.getStringExtra("libKey"), opened.getStringExtra("vodId")))

        page.textView("★ 已收藏").performClick()
        settle(what = "unfavourited") { texts(page.content()).contains("☆ 收藏") }
        collect.pause().resume()
        settle(what = "empty collect") { texts(collect.get().content()).contains("还没有收藏的影片") }
    }

    @Test
    fun playedEpisodeShowsInHistoryOpensDetailAndClearEmptiesIt() {
        useLibraries(Stub.json)
        val player = openVod("6", 0, 2)
        val view = player.get().all<PlayerView>().single()
        settle(what = "playing") { view.player?.currentMediaItem != null }
        view.player!!.seekTo(2000)
        player.pause()

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        settle(what = "history row") { texts(history.get().content()).contains("海港来信 · 第3集 · stub高清") }
        history.get().all<RecyclerView>().single().first().performClick()
        assertEquals("6", shadowOf(history.get()).nextStartedActivity.getStringExtra("vodId"))
        history.get().textView("清空").performClick()
        settle(what = "cleared") { texts(history.get().content()).contains("还没有播放记录") }
    }
}
