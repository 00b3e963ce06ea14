package com.xiaofeng.startv.repair

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

class OtaPolicyTest {
    private val running = OtaPolicy.Cancellation { false }
    private val sha = "A".repeat(64)

    @Test
    fun releaseAndAddressRules() {
        assertEquals("a".repeat(64), OtaPolicy.Release(2, "2.0", "https://u.example/a.apk", sha, 10).sha256)
        for (bad in listOf({ OtaPolicy.Release(2, " ", "https://u.example/a.apk", sha, 10) },
                { OtaPolicy.Release(2, "2.0", "http://u.example/a.apk", sha, 10) },
                { OtaPolicy.Release(2, "2.0", "https://u.example/a.apk", sha, 0) },
                { OtaPolicy.Release(2, "2.0", "https://u.example/a.apk", "abc", 10) },
                { OtaPolicy.https("https://user@u.example/a.json") },
                { OtaPolicy.https("https:///a.json") })) {
            assertThrows(IllegalArgumentException::class.java) { bad() }
        }
    }

    @Test
    fun transferStopsOnCancelDeadlineAndSize() {
        assertThrows(InterruptedIOException::class.java) { OtaPolicy.check({ true }, Long.MAX_VALUE) }
        assertThrows(SocketTimeoutException::class.java) { OtaPolicy.check(running, System.nanoTime() - 1) }
        OtaPolicy.check(running, Long.MAX_VALUE)
        val data = ByteArray(100) { it.toByte() }
        val out = ByteArrayOutputStream()
        assertEquals(OtaPolicy.sha256(data), OtaPolicy.copy(ByteArrayInputStream(data), out, 100, -1, running, Long.MAX_VALUE))
        assertEquals(100, out.size())
        assertThrows(IOException::class.java) { OtaPolicy.copy(ByteArrayInputStream(data), null, 99, -1, running, Long.MAX_VALUE) }
        assertThrows(IOException::class.java) { OtaPolicy.copy(ByteArrayInputStream(data), null, 200, 101, running, Long.MAX_VALUE) }
    }

    @Test
    fun identityNeedsSamePackageHigherExpectedCodeAndSameSigners() {
        val release = OtaPolicy.Release(3, "3.0", "https://u.example/a.apk", sha, 10)
        OtaPolicy.identity("p", 2, arrayOf("s"), "p", 3, arrayOf("s"), release)
        for (bad in listOf({ OtaPolicy.identity("p", 2, arrayOf("s"), "q", 3, arrayOf("s"), release) },
                { OtaPolicy.identity("p", 2, arrayOf("s"), "p", 4, arrayOf("s"), release) },
                { OtaPolicy.identity("p", 3, arrayOf("s"), "p", 3, arrayOf("s"), release) },
                { OtaPolicy.identity("p", 2, arrayOf("s"), "p", 3, arrayOf(), release) },
                { OtaPolicy.identity("p", 2, arrayOf("s"), "p", 3, arrayOf("s", "t"), release) })) {
            assertThrows(IOException::class.java) { bad() }
        }
    }
}
