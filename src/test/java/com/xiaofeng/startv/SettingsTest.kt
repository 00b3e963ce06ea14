/*
 * Drives SettingActivity's source management through its dialogs and checks the outcome in Store
 * and in the visible text. addSource opens the add menu and picks an item by index. enter types
 * into the latest dialog's single field and presses a button. importConfig combines the two and
 * waits for a dialog with a given title. Short idleFor(50) pauses let posted work run after local
 * clicks, while settle waits on results fetched from Stub's server.
 */
package com.xiaofeng.startv

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.core.LiveSource
import com.xiaofeng.startv.core.Store
import com.xiaofeng.startv.ui.HomeActivity
import com.xiaofeng.startv.ui.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private fun settings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /**
     * Returns only platform android.app dialogs. The live-source dialog is an AppCompat one, so
     * that test uses ShadowDialog instead.
     */
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The 50 ms idle lets the click's posted work finish before the next step reads the result.
     */
    private fun pick(index: Int) { shadowOf(latest()).clickOnItem(index); idleFor(50) }

    /** ＋ 添加媒体库, then one of 预置 / 导入 / 直接 CMS. */
    private fun SettingActivity.addSource(choice: Int) { textView("＋ 添加媒体库").performClick(); pick(choice) }

    /**
     * Expects exactly one EditText in the latest dialog. The button is a DialogInterface constant,
     * such as BUTTON_POSITIVE.
     */
    private fun SettingActivity.enter(text: String, button: Int) {
        val dialog = latest()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        dialog.getButton(button).performClick()
        idleFor(50)
    }

    /** 导入 a config address and wait for the dialog with this title that the import ends in. */
    private fun SettingActivity.importConfig(url: String, title: String) {
        // Menu index 1 is the import entry. Index 0 is used for presets and index 2 for direct
        // CMS.
        addSource(1)
        enter(url, DialogInterface.BUTTON_POSITIVE)
        // Matches by title, so a different dialog ending the import makes this wait time out.
        settle(what = title) { latest()?.isShowing == true && shadowOf(latest()).title == title }
    }

    @Test
    fun importedConfigAddsLibrariesAndLiveAndHomeLoadsItsFirstSite() {
        useLibraries(Stub.json)
        val page = settings()
        page.addSource(1)
        page.enter("${Stub.base}/files/config.json", DialogInterface.BUTTON_POSITIVE)
        // The toast is the only signal that the import finished.
        settle(what = "import toast") { ShadowToast.getTextOfLatestToast() != null }
        // Filters by the imported sites' API prefix, so stored libraries from elsewhere do not
        // affect the comparison.
        val imported = Store.libraries().filter { it.api.startsWith("https://source.startv.invalid/") }
        // Types 1 and 0 match Stub's JSON and XML libraries.
        assertEquals(listOf("STUB JSON 站" to 1, "STUB XML 站" to 0), imported.map { it.name to it.type })
        assertTrue(Store.liveSources().any { it.name == "STUB 直播" })
        assertTrue(texts(page.content()).any { it.contains("STUB 直播") })

        Store.setActiveLibrary(imported[0].api)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle(what = "imported site's posters") { texts(home.content()).contains("星光电影院") }
        Store.setActiveLibrary(imported[1].api)
        // Clicking the site name on Home reloads the grid from the newly active XML library.
        home.textView("STUB XML 站").performClick()
        settle(what = "imported XML site's posters") { texts(home.content()).contains("星光电影院") && home.all<RecyclerView>().single().adapter!!.itemCount > 0 }
    }

    @Test
    fun multiRepositoryConfigOffersReposAndBase64RepoImports() {
        // Called with no libraries, it empties the store, so the later count of 2 comes from the
        // import alone.
        useLibraries()
        val page = settings()
        page.importConfig("${Stub.base}/files/multi.json", "选择仓库")
        assertEquals(2, latest().listView.adapter.count)
        // Item 1 is the base64-encoded repository.
        pick(1)
        settle(what = "base64 import") { Store.libraries().size == 2 }
        assertEquals(listOf("STUB JSON 站", "STUB XML 站"), Store.libraries().map { it.name })
    }

    @Test
    fun webPageAnswerShowsTheErrorDialog() {
        val page = settings()
        // A web page in place of a config must end in the error dialog. importConfig's wait is the
        // whole assertion.
        page.importConfig("${Stub.base}/files/page.html", "加载失败")
    }

    @Test
    fun presetsAddALiveSourceAndALibrary() {
        val page = settings()
        page.addSource(0)
        // Preset index 4 becomes the active live source, and its row is marked with ●.
        pick(4)
        assertEquals("startv://live/china", Store.activeLiveUrl())
        assertTrue(texts(page.content()).any { it.startsWith("● 中国频道精选") })
        page.addSource(0)
        pick(0)
        assertEquals("http://caiji.dyttzyapi.com/api.php/provide/vod/", Store.activeLibraryApi())
    }

    @Test
    fun directCmsAddsJsonAndXmlAndRefusesANonHttpAddress() {
        useLibraries()
        val page = settings()
        page.addSource(2)
        val dialog = latest()
        page.enter("ftp://127.0.0.1/api/", DialogInterface.BUTTON_POSITIVE)
        // A non-http address keeps the dialog open and sets an error on the field instead of
        // adding anything.
        assertTrue(dialog.isShowing)
        assertNotNull(views(dialog.window!!.decorView).filterIsInstance<EditText>().single().error)
        page.enter(Stub.jsonApi, DialogInterface.BUTTON_POSITIVE)
        page.addSource(2)
        // The neutral button adds the address as XML (type 0) and the positive as JSON (type 1).
        // The library added last becomes active.
        page.enter(Stub.xmlApi, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf(Stub.jsonApi to 1, Stub.xmlApi to 0), Store.libraries().map { it.api to it.type })
        assertEquals(Stub.xmlApi, Store.activeLibraryApi())
    }

    @Test
    fun managementSetsCurrentAndDeletes() {
        useLibraries(Stub.json, Stub.xml)
        val page = settings()
        // The management entry's label is written with escapes, including the library count.
        page.textView("\u7ba1\u7406\u5168\u90e8\u7ad9\u70b9\uff082\uff09").performClick()
        pick(1)
        // Positive on the picked row makes it current. Neutral on row 0 below deletes the JSON
        // library.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleFor(50)
        assertEquals(Stub.xmlApi, Store.activeLibraryApi())
        pick(0)
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idleFor(50)
        assertEquals(listOf(Stub.xmlApi), Store.libraries().map { it.api })
    }

    @Test
    fun liveListMarksActiveDeletesAddsAndMakesCurrent() {
        // Removes every live source so the rows below are exactly 甲, 乙 and 丙.
        Store.liveSources().forEach { Store.removeLiveSource(it.url) }
        Store.addLiveSource(LiveSource("甲", "${Stub.base}/files/other.m3u"))
        Store.addLiveSource(LiveSource("乙", "${Stub.base}/files/live.txt"))
        Store.setActiveLive("${Stub.base}/files/live.txt")
        val page = settings()
        // The active row shows ●, then the name, a newline and the URL.
        assertTrue(texts(page.content()).contains("● 乙\n${Stub.base}/files/live.txt"))
        page.textView("＋ 添加直播源").performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Destructuring takes the first two fields, name then URL.
        val (name, url) = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        name.setText("丙"); url.setText("${Stub.base}/files/live.m3u")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleFor(50)
        assertEquals(listOf("甲", "乙", "丙"), Store.liveSources().map { it.name })
        // Adding a source leaves the active one unchanged.
        assertEquals("${Stub.base}/files/live.txt", Store.activeLiveUrl())
        // The first 删除 belongs to the first row, 甲.
        page.all<android.widget.TextView>().filter { it.text == "删除" }.first().performClick()
        assertEquals(listOf("乙", "丙"), Store.liveSources().map { it.name })
        // The assertion that follows shows this first 设为当前 belongs to 丙, the only inactive row
        // left.
        page.textView("设为当前").performClick()
        assertTrue(texts(page.content()).contains("● 丙\n${Stub.base}/files/live.m3u"))

        useLibraries(Stub.json)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.textView("直播").performClick()
        // Home's 直播 button must start LiveActivity, which then loads channels from the source just
        // made current.
        val live = startedBy(home, com.xiaofeng.startv.ui.LiveActivity::class.java)
        settle(what = "the new source's channels") { texts(live.content()).contains("STUB新闻台") }
        for (t in listOf("新闻", "综艺")) assertTrue(texts(live.content()).any { it.contains(t) })
    }
}
