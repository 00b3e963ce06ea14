package com.xiaofeng.startv

import com.xiaofeng.startv.repair.NetworkCompat
import com.xiaofeng.startv.repair.SourceEngine
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/** The built-in regional channels, resolved through a local HTTPS server that answers as each API does. */
class RegionalLiveTest : AppTest() {
    private val server = MockWebServer()
    /**
     * A key such as "live.fjtv.net/m2o/channel/channel_info.php?channel_id=…" includes the query
     * string, because the recorded path carries it.
     */
    private val answers = mutableMapOf<String, String>()
    /**
     * Each host becomes a subject alternative name. A host the engine contacts that is missing
     * here would fail the TLS handshake.
     */
    private val hosts = listOf("live.fjtv.net", "gzbn.gztv.com", "dyhhplus.sxrtv.com", "mapi.rzw.com.cn", "api.gzstv.com")

    @Before
    fun pointAtLocalServer() {
        val cert = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            // substringBefore(":") drops any port from the Host header so keys stay port-free.
            // Unknown keys get "[]", which the refusal test relies on.
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(answers[request.getHeader("Host")!!.substringBefore(":") + request.path] ?: "[]")
        }
        // Only HTTP/1.1 is offered, so each request carries the Host header that the dispatcher
        // reads.
        server.protocols = listOf(okhttp3.Protocol.HTTP_1_1)
        server.start()
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        // Every host resolves to this machine, and every connection goes to the local server's port.
        val local = object : SocketFactory() {
            override fun createSocket() = object : Socket() {
                // The requested endpoint is ignored, so whatever address DNS gave, the connection
                // lands on the local server's port.
                override fun connect(endpoint: SocketAddress, timeout: Int) = super.connect(InetSocketAddress("127.0.0.1", server.port), timeout)
            }
            // The connected-socket overloads throw, so only the unconnected createSocket() path
            // above can be used.
            override fun createSocket(h: String, p: Int) = throw UnsupportedOperationException()
            override fun createSocket(h: String, p: Int, l: InetAddress, lp: Int) = throw UnsupportedOperationException()
            override fun createSocket(h: InetAddress, p: Int) = throw UnsupportedOperationException()
            override fun createSocket(h: InetAddress, p: Int, l: InetAddress, lp: Int) = throw UnsupportedOperationException()
        }
        // DNS returns loopback for any name, and trust is limited to the local certificate.
        // Starting from NetworkCompat.clientBuilder keeps that builder's other settings.
        SourceEngine.HTTP = NetworkCompat.clientBuilder().dns(object : okhttp3.Dns { override fun lookup(hostname: String) = listOf(InetAddress.getByName("127.0.0.1")) })
            .socketFactory(local).sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Only the resolved url is compared. The two empty arguments are passed unchanged for every
     * alias.
     */
    private fun resolve(alias: String) = SourceEngine.resolve("", "", "https://broadcast.startv.invalid/$alias.m3u8").url

    @Test
    fun eachRegionalAliasResolvesToItsFreshStream() {
        val fj = "https://live1-fuyun.fjtv.net/xwpd/hd/live.m3u8?token=1"
        answers["live.fjtv.net/m2o/channel/channel_info.php?channel_id=665248914378952704"] = """[{"id":"665248914378952704","m3u8":"$fj"}]"""
        val gz = "https://tencentplaywebsite.gztv.com/live/nanguodushi.m3u8?t=2"
        answers["gzbn.gztv.com/media-cloud-manage-app/liveChannel/queryLiveChannelList?type=1"] =
            """{"code":200,"data":[{"code":"3001","type":1,"httpUrl":"https://tencentplaywebsite.gztv.com/live/zonghes.m3u8"},{"code":"3003","type":1,"httpUrl":"$gz"}]}"""
        val sx = "https://citymlive.sxrtv.com/live/sxjzmlive.m3u8?hwSecret=${"a".repeat(64)}&hwTime=0123abcd"
        answers["dyhhplus.sxrtv.com/tapi/custom/huawei_live_secret.jsp?itemId=5"] = """{"code":200,"data":{"address":"$sx"}}"""
        val rz = "https://live.rzw.com.cn/xwzh/playlist.m3u8?_upt=0123abcd1700000000"
        // The key ends in "?" because the request has an empty query. Entry 5 carries "x", so
        // rzw/6 must select by id.
        answers["mapi.rzw.com.cn/api/v1/channel.php?"] = """[{"id":"5","audio_only":"0","m3u8":"x"},{"id":"6","audio_only":"0","m3u8":"$rz"}]"""
        val gzs = "https://9bwaz8y2.gzstv.com/live/CH02_lo.m3u8?txSecret=${"b".repeat(32)}&txTime=0123abcd"
        answers["api.gzstv.com/v1/tv/ch02/?remote_address=&fields=description,title,stream_url,image,author"] = """{"title":"公共频道","stream_url":"$gzs"}"""

        assertEquals(fj, resolve("fjtv/665248914378952704"))
        assertEquals(gz, resolve("gztv/3003"))
        assertEquals(sx, resolve("sxrtv/5"))
        assertEquals(rz, resolve("rzw/6"))
        assertEquals(gzs, resolve("gzstv/ch02"))
    }

    @Test
    fun anAnswerOnAnotherHostOrPathIsRefused() {
        // The stream sits on an unrelated host, so the engine must refuse it as a changed address.
        answers["live.fjtv.net/m2o/channel/channel_info.php?channel_id=665248966136664064"] =
            """[{"id":"665248966136664064","m3u8":"https://elsewhere.example/dnpd/hd/live.m3u8"}]"""
        // The ch01 request is answered with the CH02 stream path, a path that does not fit the
        // alias and must be refused.
        answers["api.gzstv.com/v1/tv/ch01/?remote_address=&fields=description,title,stream_url,image,author"] =
            """{"title":"贵州卫视","stream_url":"https://9bwaz8y2.gzstv.com/live/CH02_lo.m3u8?txSecret=${"b".repeat(32)}&txTime=0123abcd"}"""
        // This address lacks the hwSecret parameter that the valid sxrtv answer carries.
        answers["dyhhplus.sxrtv.com/tapi/custom/huawei_live_secret.jsp?itemId=11"] =
            """{"code":200,"data":{"address":"https://citymlive.sxrtv.com/live/sxtymlive.m3u8?hwTime=0123abcd"}}"""
        for ((alias, message) in listOf("fjtv/665248966136664064" to "福建频道播放地址已变更，请更新应用后重试",
                "gzstv/ch01" to "贵州卫视播放地址已变更，请更新应用后重试", "sxrtv/11" to "太原1播放地址已变更，请更新应用后重试",
                "gztv/3002" to "广州频道返回格式异常，请稍后重试", "rzw/6" to "日照新闻综合暂未提供视频地址，请稍后重试")) {
            assertEquals(message, assertThrows(SourceEngine.PlaybackResolveException::class.java) { resolve(alias) }.message)
        }
    }
}
