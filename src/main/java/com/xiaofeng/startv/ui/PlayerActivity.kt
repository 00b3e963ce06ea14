/*
 * Plays either an on-demand series or a list of live channels in one full-screen ExoPlayer,
 * picking the mode by which JSON extra the intent carries. Setup builds the views, decodes the
 * extras into detail or channels, adds the matching navigation buttons, and creates a player whose
 * network reads go through OkHttp using App.http. In on-demand mode, a saved history row sets the
 * start position, a repeating task stores progress every 5 seconds, and the end of playback moves
 * to the next episode. In live mode, key presses step chIdx up or down.
 */
package com.xiaofeng.startv.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaofeng.startv.App
import com.xiaofeng.startv.core.AppDb
import com.xiaofeng.startv.core.Channel
import com.xiaofeng.startv.core.HistoryEntity
import com.xiaofeng.startv.core.VodDetail
import com.xiaofeng.startv.repair.LiveLaunchRepair
import com.xiaofeng.startv.repair.PlaybackRepair
import kotlinx.coroutines.launch

/**
 * 播放器：ExoPlayer + PlayerView。
 * 模式 A（detail_json）：点播，自动续播 / 连播下一集 / 选集 / 切线路。
 * 模式 B（channels_json）：直播，↑↓ 换台（可见控制条时让给正常聚焦导航）。
 * onCreate 委托给 LiveLaunchRepair，playChannel/playVod 委托给 PlaybackRepair。
 */
class PlayerActivity : AppCompatActivity() {
    // ---- 播放状态 ----
    private lateinit var playerView: PlayerView
    /**
     * Null before setup and after onDestroy; saveHistory returns early and onPause does nothing
     * while it is null.
     */
    private var player: ExoPlayer? = null

    // 模式 A：点播
    internal var detail: VodDetail? = null
    internal var lineIdx = 0
    internal var epIdx = 0

    // 模式 B：直播
    private var channels: List<Channel>? = null
    internal var chIdx = 0

    /**
     * Runs on the main looper, so saveTask and the player calls it triggers stay on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after each run, giving a save every 5000 ms until onDestroy removes it; it
     * is only started in on-demand mode.
     */
    private val saveTask = object : Runnable {
        override fun run() {
            saveHistory()
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * The expression body returns whatever LiveLaunchRepair.onCreate returns, which must be Unit
     * to match the override.
     */
    override fun onCreate(savedInstanceState: Bundle?) =
        LiveLaunchRepair.onCreate(this, savedInstanceState)

    /** 原 onCreate 主体：构建播放器视图与控制 */
    private fun `onCreate$repairOriginal`(savedInstanceState: Bundle?) {
        // super.onCreate must run before setContentView and any lifecycleScope use below.
        super.onCreate(savedInstanceState)
        val gson = Gson()

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        playerView = PlayerView(this).apply {
            useController = true
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        root.addView(playerView)

        // 模式判别：detail_json 优先（点播），否则 channels_json（直播）
        val nav = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
        }
        val detailJson = intent.getStringExtra("detail_json")
        if (detailJson != null) {
            detail = gson.fromJson(detailJson, VodDetail::class.java)
            lineIdx = intent.getIntExtra("lineIdx", 0)
            epIdx = intent.getIntExtra("epIdx", 0)
            nav.addView(navButton("选集") { pickEpisode() })
            nav.addView(navButton("线路") { pickLine() })
        } else {
            channels = gson.fromJson<List<Channel>>(intent.getStringExtra("channels_json"),
                object : TypeToken<List<Channel>>() {}.type) ?: emptyList()
            chIdx = intent.getIntExtra("chIdx", 0)
            nav.addView(navButton("频道") { pickChannel() })
            nav.addView(navButton("上台") { playChannel(chIdx - 1) })
            nav.addView(navButton("下台") { playChannel(chIdx + 1) })
        }
        root.addView(nav)
        setContentView(root)

        val dsFactory = DefaultDataSource.Factory(this,
            OkHttpDataSource.Factory(App.http))
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dsFactory))
            .build()
        playerView.player = player
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only on-demand playback auto-advances; a live stream reaching STATE_ENDED is
                // left alone.
                if (state == Player.STATE_ENDED && detail != null) nextEpisode()
            }
        })

        val d = detail
        if (d != null) {
            lifecycleScope.launch {
                val h = AppDb.db.history().get(d.libKey, d.id)
                // Resumes only when both the episode index and the line name match the history
                // row. Example: a row for episode 3 on line "A" at 120000 ms resumes at 120000
                // only when opened at epIdx 3 on "A"; any other pairing starts at 0.
                val startPos = if (h != null && h.episodeIndex == epIdx
                    && h.lineName == d.playLines.getOrNull(lineIdx)?.name) h.positionMs else 0L
                playVod(startPos)
            }
            // The first save comes 5 s after setup, and later ones follow every 5 s.
            handler.postDelayed(saveTask, 5000)
        } else playChannel(chIdx)
    }

    fun nextEpisode() {
        val d = detail ?: return
        val line = d.playLines.getOrNull(lineIdx) ?: return
        // Stops at the last episode. With 10 episodes, epIdx 9 leaves everything unchanged and
        // playback stays ended.
        if (epIdx < line.episodes.size - 1) { epIdx++; playVod(0) }
    }

    internal fun pickEpisode() {
        val d = detail ?: return
        val line = d.playLines.getOrNull(lineIdx) ?: return
        AlertDialog.Builder(this).setTitle("选集 · ${line.name}")
            .setItems(line.episodes.map { it.name }.toTypedArray()) { _, i ->
                epIdx = i; playVod(0)
            }.show()
    }

    internal fun pickLine() {
        val d = detail ?: return
        AlertDialog.Builder(this).setTitle("切换线路")
            .setItems(d.playLines.map { it.name }.toTypedArray()) { _, i ->
                lineIdx = i
                // Keeps the episode index inside the new line's range. Example: epIdx 7 on a line
                // with 5 episodes becomes 4, and an empty line gives an upper bound of -1, which
                // is lifted to 0.
                epIdx = epIdx.coerceAtMost((d.playLines[i].episodes.size - 1).coerceAtLeast(0))
                playVod(0)
            }.show()
    }

    internal fun pickChannel() {
        val list = channels ?: return
        AlertDialog.Builder(this).setTitle("频道列表")
            .setItems(list.map { it.name }.toTypedArray()) { _, i ->
                playChannel(i)
            }.show()
    }

    private fun saveHistory() {
        val d = detail ?: return
        val p = player ?: return
        // Skips saving at position 0 so a just-opened player does not replace stored progress with
        // zero.
        if (p.currentPosition <= 0) return
        val line = d.playLines.getOrNull(lineIdx) ?: return
        val ep = line.episodes.getOrNull(epIdx) ?: return
        // The write runs as a coroutine, and currentPosition is read again inside it, so the
        // stored value is taken when the coroutine runs.
        lifecycleScope.launch {
            AppDb.db.history().upsert(HistoryEntity(d.libKey, d.id, d.title, d.pic,
                ep.name, epIdx, line.name, p.currentPosition, System.currentTimeMillis()))
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (channels != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                // While the controller is fully shown, the key falls through to super so that
                // normal focus movement over the controls still works.
                if (!playerView.isControllerFullyVisible) { playChannel(chIdx - 1); return true }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (!playerView.isControllerFullyVisible) { playChannel(chIdx + 1); return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Progress is saved before pausing, so the stored position matches the point where playback
     * stopped.
     */
    override fun onPause() { super.onPause(); saveHistory(); player?.pause() }
    override fun onDestroy() {
        // The save happens before release because it reads the player's position, and removing
        // saveTask first stops further posts.
        handler.removeCallbacks(saveTask); saveHistory()
        player?.release(); player = null; super.onDestroy()
    }

    internal fun playChannel(idx: Int) = PlaybackRepair.playChannel(this, idx)
    internal fun playVod(startMs: Long) = PlaybackRepair.playVod(this, startMs)

    companion object {
        // Packs the detail as JSON together with the chosen line and episode indexes, which are
        // the extras onCreate reads in on-demand mode.
        fun openVod(ctx: Context, detail: VodDetail, lineIdx: Int, epIdx: Int) {
            ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply {
                putExtra("detail_json", Gson().toJson(detail))
                putExtra("lineIdx", lineIdx); putExtra("epIdx", epIdx)
            })
        }
        // Hands the companion object itself to LiveLaunchRepair.open, together with the caller's
        // context and the channel list.
        fun openLive(ctx: Context, channels: List<Channel>, idx: Int) = LiveLaunchRepair.open(this, ctx, channels, idx)
    }
}
