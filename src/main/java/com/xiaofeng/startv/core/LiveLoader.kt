/*
 * Fetches a live-TV source body through LiveRepair and turns it into ordered channel groups. load
 * picks the parser by content: any #EXTINF marker means M3U, otherwise the comma-separated text
 * format with ",#genre#" header lines. Both parsers collect channels in an insertion-ordered map
 * keyed by group name, so groups come out in first-seen order.
 */
package com.xiaofeng.startv.core

import com.xiaofeng.startv.repair.LiveRepair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 直播源加载/解析（自动识别 M3U 与 "#genre#" 纯文本格式）。
 */
object LiveLoader {

    suspend fun load(url: String): List<LiveGroup> {
        // LiveRepair.load runs on the IO dispatcher so a blocking read does not stall the caller;
        // parsing then continues on the caller's dispatcher.
        val body = withContext(Dispatchers.IO) { LiveRepair.load(url) }
        return if (body.contains("#EXTINF")) parseM3u(body) else parseTxt(body)
    }

    private fun parseM3u(body: String): List<LiveGroup> {
        val groups = linkedMapOf<String, MutableList<Channel>>()
        val seen = HashSet<String>()
        // Holds the pending #EXTINF entry until the next non-comment line supplies its URL; when
        // it is null, that URL line is dropped.
        var cur: Channel? = null
        for (raw in body.lines()) {
            val line = raw.trim()
            if (line.startsWith("#EXTINF")) {
                val g = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: "未分组"
                val logo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                // The name is the text after the last comma; if the line has no comma, the whole
                // trimmed line becomes the name.
                val nameRaw = line.substringAfterLast(",").trim()
                // 噪声条目（如"更新时间"）不生成 Channel，下一条真实频道仍可正常匹配
                cur = if (g.contains("更新时间") || nameRaw.contains("更新时间")) null
                      else Channel(nameRaw, "", logo, g)
            } else if (line.isNotEmpty() && !line.startsWith("#")) {
                val c = cur?.copy(url = line)
                cur = null
                if (c != null) {
                    val key = "${c.group}|${c.name}|${c.url}"
                    // Skips repeats of the same group, name and URL, and nameless entries; two
                    // identical entries in one group keep only the first.
                    if (seen.add(key) && c.name.isNotEmpty())
                        groups.getOrPut(c.group) { mutableListOf() }.add(c)
                }
            }
        }
        return groups.map { LiveGroup(it.key, it.value) }
    }

    private fun parseTxt(body: String): List<LiveGroup> {
        val groups = linkedMapOf<String, MutableList<Channel>>()
        var cur = "未分组"
        for (raw in body.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.contains(",#genre#")) {
                cur = line.substringBefore(",").trim()
                groups.getOrPut(cur) { mutableListOf() }
            } else if (line.contains(",")) {
                val name = line.substringBefore(",").trim()
                val u = line.substringAfter(",").trim()
                if (u.startsWith("http")) groups.getOrPut(cur) { mutableListOf() }
                    .add(Channel(name, u, "", cur))
            }
        }
        // Genre headers with no http line under them leave empty groups, which this filter
        // removes.
        return groups.map { LiveGroup(it.key, it.value) }.filter { it.channels.isNotEmpty() }
    }
}
