package com.xiaofeng.startv.core

import com.xiaofeng.startv.repair.SourceEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.IOException
import java.io.StringReader
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory

/**
 * MacCMS 资源站客户端：JSON（type 1）与 XML（type 0）两种接口。请求都经 SourceEngine，
 * 所以导入的 source.startv.invalid 键也能解析；失败时抛出异常。
 */
class CmsClient {

    suspend fun home(lib: Library): CmsPage = category(lib, "", 1)

    suspend fun category(lib: Library, typeId: String, page: Int): CmsPage = withContext(Dispatchers.IO) {
        parse(lib, SourceEngine.page(lib, typeId, page))
    }

    suspend fun search(lib: Library, keyword: String): List<VodItem> = withContext(Dispatchers.IO) {
        SourceEngine.search(lib, keyword, SourceEngine.beginRequestScope(15000L))
    }

    suspend fun detail(lib: Library, vodId: String): VodDetail = withContext(Dispatchers.IO) {
        val sep = if (lib.api.contains("?")) "&" else "?"
        val body = SourceEngine.fetch(lib.api + sep + "ac=detail&ids=" + URLEncoder.encode(vodId, "UTF-8"))
        (if (lib.type == 0) parseXmlDetail(lib, body) else parseJsonDetail(lib, body))
            .firstOrNull { it.id == vodId } ?: throw IOException("未找到该影片：$vodId")
    }

    private fun parse(lib: Library, body: String) = if (lib.type == 0) parseXmlList(lib, body) else parseJsonList(lib, body)

    fun parseJsonList(lib: Library, body: String): CmsPage {
        val root = JSONObject(body)
        val classes = root.optJSONArray("class")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { VodClass(it.optString("type_id"), it.optString("type_name")) }
        } ?: emptyList()
        val list = root.optJSONArray("list")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                VodItem(it.optString("vod_id"), lib.key, it.optString("vod_name"), it.optString("vod_pic"),
                    it.optString("vod_remarks"), it.optString("vod_year"))
            }
        } ?: emptyList()
        return CmsPage(classes, list, root.optInt("pagecount", 1).coerceAtLeast(1))
    }

    fun parseXmlList(lib: Library, body: String): CmsPage {
        val doc = xml(body)
        val classes = doc.getElementsByTagName("ty").elements().map { VodClass(it.getAttribute("id"), it.textContent.trim()) }
        val list = doc.getElementsByTagName("video").elements().map {
            VodItem(it.child("id"), lib.key, it.child("name"), it.child("pic"), it.child("note"), it.child("year"))
        }
        val listNode = doc.getElementsByTagName("list").elements().firstOrNull()
        val pagecount = listNode?.getAttribute("pagecount")?.toIntOrNull() ?: 1
        return CmsPage(classes, list, pagecount.coerceAtLeast(1))
    }

    private fun parseJsonDetail(lib: Library, body: String): List<VodDetail> {
        val a = JSONObject(body).optJSONArray("list") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            VodDetail(it.optString("vod_id"), lib.key, it.optString("vod_name"), it.optString("vod_pic"),
                it.optString("vod_year"), it.optString("vod_area"), it.optString("type_name"),
                it.optString("vod_remarks"), it.optString("vod_director"), it.optString("vod_actor"),
                plain(it.optString("vod_content")), playLines(it.optString("vod_play_from"), it.optString("vod_play_url")))
        }
    }

    private fun parseXmlDetail(lib: Library, body: String): List<VodDetail> =
        xml(body).getElementsByTagName("video").elements().map { v ->
            val dds = v.getElementsByTagName("dd").elements()
            VodDetail(v.child("id"), lib.key, v.child("name"), v.child("pic"), v.child("year"), v.child("area"),
                v.child("type"), v.child("note"), v.child("director"), v.child("actor"), plain(v.child("des")),
                playLines(dds.joinToString("$$$") { it.getAttribute("flag") }, dds.joinToString("$$$") { it.textContent.trim() }))
        }

    /** Lines split on "$$$", episodes on "#", each "name$url"; a bare url is named by its number. */
    private fun playLines(from: String, urls: String): List<PlayLine> {
        if (urls.isBlank()) return emptyList()
        val names = from.split("$$$")
        return urls.split("$$$").mapIndexedNotNull { i, line ->
            val episodes = line.split("#").map { it.trim() }.filter { it.isNotEmpty() }.mapIndexed { j, ep ->
                if (ep.contains("$")) Episode(ep.substringBefore("$"), ep.substringAfter("$")) else Episode("第${j + 1}集", ep)
            }
            if (episodes.isEmpty()) null else PlayLine(names.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "线路${i + 1}", episodes)
        }
    }

    private fun plain(html: String) = html.replace(Regex("<[^>]*>"), "").replace("&nbsp;", " ").trim()

    private fun xml(body: String) = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(InputSource(StringReader(body.trim())))

    private fun org.w3c.dom.NodeList.elements(): List<Element> = (0 until length).mapNotNull { item(it) as? Element }

    private fun Element.child(name: String): String =
        getElementsByTagName(name).elements().firstOrNull()?.textContent?.trim() ?: ""
}
