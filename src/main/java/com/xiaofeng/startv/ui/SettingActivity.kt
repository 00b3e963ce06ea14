/*
 * Builds the settings screen in code as one scrolling column with two sections, media libraries
 * and live sources. Each section has a container box followed by an add button. Every add, delete
 * or select action first writes to Store and then calls the matching render method, so the lists
 * are always rebuilt from Store. Library rows and the add-library dialog are drawn by
 * SourcePickerUi and UiRepair, which receive this activity.
 */
package com.xiaofeng.startv.ui

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.LiveSource
import com.xiaofeng.startv.core.Store
import com.xiaofeng.startv.repair.SourcePickerUi
import com.xiaofeng.startv.repair.UiRepair

/**
 * 设置：管理自己添加的媒体库接口（点播）与直播源列表地址。
 */
class SettingActivity : AppCompatActivity() {

    /**
     * Container for the library section, assigned in onCreate; nothing in this class adds rows to
     * it directly.
     */
    private lateinit var libBox: LinearLayout
    /**
     * Holds one row per live source; renderLive clears and refills it on every change.
     */
    private lateinit var liveBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this).apply { setBackgroundColor(BG) }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(16)) }
        scroll.addView(root)

        root.addView(label("设置", 20f, GOLD, true))
        root.addView(label("「星视界TV」是个人媒体播放器：点播内容来自你自己添加的媒体库接口，直播为公开免费频道列表。", 12f, TEXT2).apply { setPadding(0, dp(6), 0, dp(10)) })

        root.addView(label("媒体库（点播）", 16f, Color.WHITE, true))
        libBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(libBox)
        root.addView(navButton("＋ 添加媒体库") { addLibraryDialog() })

        root.addView(label("直播源", 16f, Color.WHITE, true).apply { setPadding(0, dp(18), 0, 0) })
        liveBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(liveBox)
        root.addView(navButton("＋ 添加直播源") { addLiveDialog() })

        setContentView(scroll)
        // Runs after both boxes are assigned; calling renderLive before liveBox is set would throw
        // UninitializedPropertyAccessException.
        renderLib()
        renderLive()
    }

    /**
     * Public so the library actions can redraw after changing Store; the drawing itself is done by
     * SourcePickerUi with this activity.
     */
    fun renderLib() {
        SourcePickerUi.renderLib(this)
    }

    fun renderLive() {
        // Old rows are cleared first, so repeated calls after each change do not stack duplicates.
        liveBox.removeAllViews()
        Store.liveSources().forEach { s ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val active = Store.activeLive()?.url == s.url
            val t = label((if (active) "● " else "") + s.name + "\n" + s.url, 13f, if (active) GOLD else TEXT2).apply {
                // Zero width with weight 1 gives the text the space left beside the buttons.
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            row.addView(t)
            // The active row gets no set-current button but can still be deleted; each button
            // redraws the whole list after writing to Store.
            if (!active) row.addView(navButton("设为当前") { Store.setActiveLive(s.url); renderLive() })
            row.addView(navButton("删除") { Store.removeLiveSource(s.url); renderLive() })
            liveBox.addView(row)
        }
    }

    /** 确认添加媒体库：合法则保存并设为当前媒体库；选中 XML 时类型为 0，否则为 1。 */
    private fun onLibraryConfirmed(nameInput: EditText, apiInput: EditText, rbXml: RadioButton) {
        // Both fields are trimmed first, so input of only spaces counts as empty; the "http"
        // prefix test also accepts "https" addresses.
        val n = nameInput.text.toString().trim(); val a = apiInput.text.toString().trim()
        if (n.isNotEmpty() && a.startsWith("http")) {
            Store.addLibrary(Library(n, a, if (rbXml.isChecked) 0 else 1))
            // The new library becomes active by its api string, the same key the select and remove
            // actions use.
            Store.setActiveLibrary(a)
            renderLib()
        }
        else Toast.makeText(this, "名称或地址不合法", Toast.LENGTH_SHORT).show()
    }

    private fun addLibraryDialog() {
        UiRepair.addLibraryDialog(this)
    }

    private fun addLiveDialog() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val nameInput = EditText(this).apply { hint = "名称" }
        val urlInput = EditText(this).apply { hint = "m3u / txt 列表地址" }
        box.addView(nameInput); box.addView(urlInput)
        AlertDialog.Builder(this).setTitle("添加直播源").setView(box)
            .setPositiveButton("添加") { _, _ ->
                val n = nameInput.text.toString().trim(); val u = urlInput.text.toString().trim()
                // Unlike a new library, a new live source is only added and is not made the
                // current one.
                if (n.isNotEmpty() && u.startsWith("http")) { Store.addLiveSource(LiveSource(n, u)); renderLive() }
                else Toast.makeText(this, "名称或地址不合法", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("取消", null).show()
    }
}
