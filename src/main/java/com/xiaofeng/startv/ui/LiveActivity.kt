package com.xiaofeng.startv.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.LiveGroup
import com.xiaofeng.startv.core.Store
import com.xiaofeng.startv.repair.LiveUiRepair

/** 直播：左侧分组、右侧频道；列表加载与点击交给 LiveUiRepair。 */
class LiveActivity : AppCompatActivity() {
    private lateinit var loading: ProgressBar
    private var groupIdx = 0
    private var groups: List<LiveGroup> = emptyList()
    private lateinit var groupList: RecyclerView
    private lateinit var channelList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) = LiveUiRepair.create(this, savedInstanceState)

    private fun `onCreate$repairOriginal`(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(16), dp(12), dp(16), dp(8)) }
        root.addView(label("直播", 20f, GOLD, bold = true))
        loading = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(loading)
        // LiveUiRepair inserts its status bar here, between the header and the lists.
        val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f) }
        groupList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@LiveActivity); layoutParams = LinearLayout.LayoutParams(dp(180), MATCH_PARENT) }
        channelList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@LiveActivity); layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f) }
        body.addView(groupList); body.addView(channelList)
        root.addView(body)
        setContentView(root)
        Store.activeLive()?.let { LiveUiRepair.load(this, it) }
    }
}
