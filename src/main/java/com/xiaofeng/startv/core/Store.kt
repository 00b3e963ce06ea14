/*
 * Keeps the user's video libraries and live sources as Gson-serialized JSON lists in
 * SharedPreferences, falling back to built-in defaults while nothing is stored. Each list is keyed
 * by one field, api for libraries and url for live sources: adding replaces any entry with the
 * same key and appends it last, and removing drops it and clears the active choice if it pointed
 * there. The active getters resolve the saved key against the current list, otherwise taking the
 * first entry. Every accessor reads the lateinit sp, which must be assigned first or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.xiaofeng.startv.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaofeng.startv.repair.SourceEngine

object Store {
    private lateinit var sp: SharedPreferences
    private val gson = Gson()
    fun init(ctx: Context) {
        // Setup is delegated to SourceEngine, which receives this object and the context.
        SourceEngine.initialize(this, ctx)
    }

    // 影视库：默认一组公共资源站（可在线路里增删）
    private val defaultLibraries = listOf(
        Library("电影天堂","http://caiji.dyttzyapi.com/api.php/provide/vod/",1),
        Library("旺旺短剧","https://wwzy.tv/api.php/provide/vod/",1),
        Library("如意资源","https://cj.rycjapi.com/api.php/provide/vod/",1),
        Library("暴风资源","https://bfzyapi.com/api.php/provide/vod/",1),
        Library("天涯资源","https://tyyszy.com/api.php/provide/vod/",1),
        Library("非凡影视","http://ffzy5.tv/api.php/provide/vod/",1),
        Library("360资源","https://360zy.com/api.php/provide/vod/",1),
        Library("茅台资源","https://caiji.maotaizy.cc/api.php/provide/vod/",1),
        Library("卧龙资源","https://wolongzyw.com/api.php/provide/vod/",1),
        Library("极速资源","https://jszyapi.com/api.php/provide/vod/",1),
        Library("豆瓣资源","https://dbzy.tv/api.php/provide/vod/",1),
        Library("C K 资源","https://api.xinlangapi.com/xinlangapi.php/provide/vod",1),
        Library("魔都资源","https://www.mdzyapi.com/api.php/provide/vod/",1),
        Library("最大资源","https://api.zuidapi.com/api.php/provide/vod/",1),
        Library("樱花资源","https://api.ukuapi88.com/api.php/provide/vod/",1),
        Library("无尽资源","https://api.wujinapi.me/api.php/provide/vod/",1),
        Library("虎牙资源","https://www.huyaapi.com/api.php/provide/vod/",1),
        Library("iKun资源","https://ikunzyapi.com/api.php/provide/vod/",1),
        Library("量子资源","https://cj.lziapi.com/api.php/provide/vod/",1),
        Library("索尼资源","https://api.apibdzy.com/api.php/provide/vod/",1)
    )
    fun libraries(): List<Library> {
        // Once any add or remove has written libraries_json, the defaults are no longer used, even
        // if the stored list is empty.
        val s = sp.getString("libraries_json", null) ?: return defaultLibraries
        val t = object : TypeToken<List<Library>>() {}.type
        // Gson returns null for empty input, in which case the defaults are used.
        return gson.fromJson(s, t) ?: defaultLibraries
    }
    fun addLibrary(lib: Library) {
        // The first add writes the defaults plus the new entry. Re-adding an existing api moves it
        // to the end with the new values; for example, [A,B,C] plus a new B gives [A,C,B].
        val list = libraries().filter { it.api != lib.api } + lib
        sp.edit().putString("libraries_json", gson.toJson(list)).apply()
    }
    fun removeLibrary(api: String) {
        val list = libraries().filter { it.api != api }
        sp.edit().putString("libraries_json", gson.toJson(list)).apply()
        // Clears the stale selection so activeLibrary falls back to the first remaining entry.
        if (activeLibraryApi() == api) sp.edit().remove("active_lib").apply()
    }
    fun activeLibraryApi(): String? = sp.getString("active_lib", null)
    fun setActiveLibrary(api: String) = sp.edit().putString("active_lib", api).apply()
    /**
     * An unset or no-longer-listed api yields the first library; the result is null only when the
     * list is empty.
     */
    fun activeLibrary(): Library? = libraries().firstOrNull { it.api == activeLibraryApi() } ?: libraries().firstOrNull()

    // 直播源
    private val defaultLive = listOf(
        LiveSource("sampleuser 公开频道","https://cdn.jsdelivr.net/gh/sampleuser/iptv-api@gd/output/result.m3u"),
        LiveSource("demouser 央视卫视","https://raw.githubusercontent.com/demouser/live/main/tv/m3u/ipv6.m3u")
    )
    fun liveSources(): List<LiveSource> {
        // As with libraries, a stored empty list replaces the defaults rather than falling back to
        // them.
        val s = sp.getString("live_json", null) ?: return defaultLive
        val t = object : TypeToken<List<LiveSource>>() {}.type
        return gson.fromJson(s, t) ?: defaultLive
    }
    fun addLiveSource(s: LiveSource) {
        // Same replace-and-append rule as addLibrary, keyed by url.
        val list = liveSources().filter { it.url != s.url } + s
        sp.edit().putString("live_json", gson.toJson(list)).apply()
    }
    fun removeLiveSource(url: String) {
        val list = liveSources().filter { it.url != url }
        sp.edit().putString("live_json", gson.toJson(list)).apply()
        // Clears the selection only when it pointed at the removed url.
        if (activeLiveUrl() == url) sp.edit().remove("active_live").apply()
    }
    fun activeLiveUrl(): String? = sp.getString("active_live", null)
    fun setActiveLive(url: String) = sp.edit().putString("active_live", url).apply()
    /**
     * Falls back to the first source when the saved url is unset or gone, and is null only for an
     * empty list.
     */
    fun activeLive(): LiveSource? = liveSources().firstOrNull { it.url == activeLiveUrl() } ?: liveSources().firstOrNull()
}
