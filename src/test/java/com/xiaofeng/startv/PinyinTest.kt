package com.xiaofeng.startv

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.xiaofeng.startv.repair.PinyinInput
import com.xiaofeng.startv.ui.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.InputStreamReader

class PinyinTest : AppTest() {
    private fun dictionary() = PinyinInput.load(InputStreamReader(
        RuntimeEnvironment.getApplication().assets.open("input/pinyin.txt"), Charsets.UTF_8))

    @Test
    @Config(qualifiers = "television")
    fun tvKeyboardEntersDianyingAndSearchesEveryLibrary() {
        useLibraries(Stub.json, Stub.xml)
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search.textView("遥控输入").performClick()
        settle(what = "keyboard") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val keyboard = ShadowDialog.getLatestDialog().window!!.decorView
        fun press(text: String) {
            settle(what = "key $text") { views(keyboard).filterIsInstance<Button>().any { it.isShown && it.text == text } }
            views(keyboard).filterIsInstance<Button>().first { it.isShown && it.text == text }.performClick()
        }
        "dian".forEach { press(it.toString()) }
        press("电")
        "ying".forEach { press(it.toString()) }
        press("影")
        press("搜索")
        assertEquals("电影", search.all<EditText>().single().text.toString())
        val grid = search.all<RecyclerView>().single()
        settle(what = "results") { grid.adapter!!.itemCount == 2 }
    }

    @Test
    fun inputRules() {
        val input = PinyinInput(dictionary(), "")
        // Six letters at most in one syllable.
        "zhuang".forEach { assertTrue(input.type(it)) }
        assertFalse(input.type('a'))
        // No character of the syllable is pending to pick from, or it is not a candidate.
        input.clear()
        assertFalse(input.select("电"))
        // ü is typed as v.
        "lv".forEach { input.type(it) }
        assertTrue("绿" in input.candidates())
        // Space picks the first candidate; the English toggle types letters as they are.
        assertTrue(input.type(' '))
        assertTrue(input.toggle())
        "abc".forEach { input.type(it) }
        assertEquals(1 + 3, input.text().length)
        // The text holds 100 characters at most, counted in code points.
        val full = PinyinInput(dictionary(), "字".repeat(120))
        assertEquals(100, full.text().length)
        full.toggle()
        assertFalse(full.type('x'))
    }
}
