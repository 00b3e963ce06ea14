package com.xiaofeng.startv

import android.app.Application
import com.xiaofeng.startv.core.AppDb
import com.xiaofeng.startv.core.Store
import com.xiaofeng.startv.repair.NetworkCompat
import okhttp3.OkHttpClient

/** 应用入口：初始化存储、网络与数据库。 */
class App : Application() {
    companion object {
        /** The client PlayerActivity hands to OkHttpDataSource; it shares NetworkCompat's pool. */
        val http: OkHttpClient by lazy { NetworkCompat.clientBuilder().build() }
    }

    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        AppDb.init(this)
    }
}
