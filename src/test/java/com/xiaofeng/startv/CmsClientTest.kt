package com.xiaofeng.startv

import com.sun.net.httpserver.HttpServer
import com.xiaofeng.startv.core.CmsClient
import com.xiaofeng.startv.core.Episode
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.PlayLine
import com.xiaofeng.startv.core.VodClass
import com.xiaofeng.startv.core.VodItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.InetSocketAddress

class CmsClientTest : AppTest() {
    private val cms = CmsClient()
    private val lib = Library("L", "http://lib.example/api/", 1)

    /** A one-answer CMS at a local address: every request gets this body. */
    private fun serving(body: String, type: Int): Library {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray(); ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return Library("local", "http://127.0.0.1:${server.address.port}/api.php/provide/vod/", type).also { useLibraries(it) }
    }

    @Test
    fun jsonListKeepsOrderDefaultsMissingFieldsAndFloorsPagecount() {
        val page = cms.parseJsonList(lib, """{"pagecount":0,"class":[{"type_id":1,"type_name":"电影"}],
            "list":[{"vod_id":7,"vod_name":"甲","vod_pic":"p","vod_remarks":"HD","vod_year":"2020"},{"vod_id":8}]}""")
        assertEquals(listOf(VodClass("1", "电影")), page.classes)
        assertEquals(listOf(VodItem("7", lib.key, "甲", "p", "HD", "2020"), VodItem("8", lib.key)), page.list)
        assertEquals(1, page.pagecount)
        assertEquals(1, cms.parseJsonList(lib, "{}").pagecount)
    }

    @Test
    fun xmlListReadsVideosClassesAndPagecount() {
        val page = cms.parseXmlList(lib, """<?xml version="1.0"?><rss><list page="1" pagecount="3">
            <video><id>5</id><name><![CDATA[乙]]></name><pic>q</pic><note>更新</note><year>2021</year></video><video><id>6</id></video>
            </list><class><ty id="2">剧集</ty></class></rss>""")
        assertEquals(listOf(VodItem("5", lib.key, "乙", "q", "更新", "2021"), VodItem("6", lib.key)), page.list)
        assertEquals(listOf(VodClass("2", "剧集")), page.classes)
        assertEquals(3, page.pagecount)
        assertEquals(1, cms.parseXmlList(lib, "<rss><list pagecount=\"-2\"></list></rss>").pagecount)
    }

    @Test
    fun detailSplitsLinesAndEpisodesAndRefusesAnUnknownId() {
        // A second line with no episodes is dropped; an episode without a name is numbered.
        val json = serving("{\"list\":[{\"vod_id\":3,\"vod_name\":\"丙\",\"vod_content\":\"<p>好&nbsp;看</p>\"," +
            "\"vod_play_from\":\"甲线\$\$\$乙线\",\"vod_play_url\":\"第1集\$http://a/1.m3u8#http://a/2.m3u8\$\$\$#\"}]}", 1)
        val d = runBlocking { cms.detail(json, "3") }
        assertEquals("好 看", d.desc)
        assertEquals(listOf(PlayLine("甲线", listOf(Episode("第1集", "http://a/1.m3u8"), Episode("第2集", "http://a/2.m3u8")))), d.playLines)
        assertThrows(Exception::class.java) { runBlocking { cms.detail(json, "4") } }

        val xml = serving("""<rss><list><video><id>9</id><name>丁</name><dl><dd flag="x1">A${'$'}u1#B${'$'}u2</dd><dd flag="">u3</dd></dl></video></list></rss>""", 0)
        assertEquals(listOf(PlayLine("x1", listOf(Episode("A", "u1"), Episode("B", "u2"))), PlayLine("线路2", listOf(Episode("第1集", "u3")))),
            runBlocking { cms.detail(xml, "9") }.playLines)
    }
}
