package com.xiaofeng.startv

import android.content.Intent
import android.view.KeyEvent
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.Channel
import com.xiaofeng.startv.core.LiveSource
import com.xiaofeng.startv.core.Store
import com.xiaofeng.startv.repair.Reflect
import com.xiaofeng.startv.ui.LiveActivity
import com.xiaofeng.startv.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LiveTest : AppTest() {
    private fun useLive(url: String) {
        Store.addLiveSource(LiveSource("STUB 直播", url)); Store.setActiveLive(url)
    }

    private fun LiveActivity.lists(): Pair<RecyclerView, RecyclerView> {
        val (groups, channels) = all<RecyclerView>()
        settle(what = "channels") { channels.adapter?.itemCount ?: 0 > 0 && channels.findViewHolderForAdapterPosition(0) != null }
        return groups to channels
    }

    /** The live player the screen started, with its channel list and the index it plays. */
    private fun started(activity: LiveActivity): PlayerActivity {
        settle(what = "player start") { shadowOf(activity).peekNextStartedActivity() != null }
        return startedBy(activity, PlayerActivity::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    private fun PlayerActivity.channels() = Reflect.get(this, "channels") as List<Channel>
    private fun PlayerActivity.current() = channels()[Reflect.get(this, "chIdx") as Int].name

    @Test
    fun m3uListShowsGroupsAndChannelTapStartsLivePlayer() {
        useLive("${Stub.base}/files/live.m3u")
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        val (groups, channels) = live.lists()
        val shown = texts(live.content())
        for (t in listOf("新闻", "综艺", "STUB新闻台", "STUB财经台", "刷新", "中国精选", "更多频道")) assertTrue("$t in $shown", shown.any { it.contains(t) })
        channels.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val player = started(live)
        assertEquals(listOf("STUB新闻台", "STUB财经台", "STUB综艺台"), player.channels().map { it.name })
        assertEquals("STUB财经台", player.current())
        assertEquals(2, groups.adapter!!.itemCount)
    }

    @Test
    fun textListShowsGenresAndPlayerChangesChannels() {
        useLive("${Stub.base}/files/live.txt")
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        val (groups, _) = live.lists()
        groups.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle(what = "second group") { texts(live.content()).contains("STUB电影台") }
        live.textView("STUB电影台").performClick()
        val player = started(live)
        fun current() = player.current()
        assertEquals("STUB电影台", current())
        player.textView("上台").performClick()
        settle { current() == "STUB足球台" }
        // A remote's channel-up key, down and up, once the controller has hidden itself.
        player.all<androidx.media3.ui.PlayerView>().single().hideController()
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP))
        settle { current() == "STUB体育台" }
        player.textView("频道").performClick()
        pickInDialog(2)
        settle { current() == "STUB电影台" }
    }

    @Test
    fun autoplayStartsTheFirstChannelAndBuiltInListsShowRegions() {
        useLive("${Stub.base}/files/live.m3u")
        val live = Robolectric.buildActivity(LiveActivity::class.java, Intent().putExtra("autoplay", true)).setup().get()
        assertEquals("STUB新闻台", started(live).current())

        useLive("startv://live/china")
        val china = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        china.lists()
        val shown = texts(china.content())
        for (t in listOf("福建", "广州", "山西", "日照", "贵州", "东南卫视")) assertTrue("$t in $shown", shown.any { it.contains(t) })
    }

    /** A source's streams go through the local proxy; two held open must not keep a third request waiting. */
    @Test
    fun proxyAnswersWhileTwoStreamsStayOpen() {
        val url = java.net.URI(com.xiaofeng.startv.repair.LocalProxy.route("stub.source", "http://127.0.0.1:9978/live.m3u8"))
        val streams = List(2) { java.net.Socket(url.host, url.port) }
        try {
            java.net.Socket(url.host, url.port).use { request ->
                request.soTimeout = 5_000
                request.getOutputStream().write("GET ${url.rawPath} HTTP/1.1\r\n\r\n".toByteArray())
                // The source is unknown to the engine, so the proxy answers 502.
                assertEquals("HTTP/1.1 502 Error", request.getInputStream().bufferedReader().readLine())
            }
        } finally { streams.forEach { it.close() } }
    }
}
