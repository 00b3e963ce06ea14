/*
 * Drives the Settings update dialog from start to finish against a local HTTPS MockWebServer. Each
 * test writes a manifest with release(), then opens the dialog and checks that address with
 * check(). download() presses the download button and registers package info for the file being
 * written. The server answers /android.json with whatever manifest is current and every other path
 * with the archive bytes after a delay. Setup makes HttpsURLConnection trust the server's
 * certificate and gives the app's own package the signer and install permission that the checks
 * compare against. Results are read from the dialog's status line, polling with settle.
 */
package com.xiaofeng.startv

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.xiaofeng.startv.ui.SettingActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/** 应用更新 from Settings against a local HTTPS update server. */
class OtaTest : AppTest() {
    private val server = MockWebServer()
    /**
     * 5000 bytes cycling through 0..250. Their digest below is what a valid manifest carries, and
     * the installer's content URI must return exactly these bytes.
     */
    private val apk = ByteArray(5000) { (it % 251).toByte() }
    /**
     * Lowercase hex with two digits per byte gives 64 characters, the same length as the wrong
     * digest "f".repeat(64) used later.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Read by the dispatcher on every request, so calling release() between checks changes the
     * next answer without restarting the server.
     */
    private var manifest = ""
    /**
     * A getter rather than a stored value, so each access returns the Application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Given to the installed package in setup and used as archive()'s default signer, so by
     * default both sides match.
     */
    private val signer = Signature("0a0b0c")

    @Before
    fun serve() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/android.json" -> MockResponse().setBody(manifest)
                // The body waits a moment, so the test can see the download's file name.
                else -> MockResponse().setBody(Buffer().write(apk)).setBodyDelay(300, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
        }
        // Must be running before a test calls release() or check(), since both read server.port.
        server.start()
        // Replaces the process-wide default factory for HttpsURLConnection with one that trusts
        // only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder()
            .addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        val pm = shadowOf(app.packageManager)
        // Sets a known signer on the installed package so the app's comparison with the downloaded
        // archive's signers has something to match.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signer)
        // Without this permission the flow would not reach the installer intent.
        pm.setCanRequestPackageInstalls(true)
    }

    @After
    fun stop() = server.shutdown()

    private fun release(code: Int, sha256: String = sha, size: Int = apk.size, host: String = "https://localhost:${server.port}") {
        manifest = """{"versionCode":$code,"versionName":"$code.0","apkUrl":"$host/app.apk","sha256":"$sha256","size":$size}"""
    }

    /** Opens 应用更新 and checks the manifest; returns the dialog and its status line. */
    private fun check(address: String = "https://localhost:${server.port}/android.json"): Pair<SettingActivity, Dialog> {
        // setup() runs the activity through create, start and resume, so its buttons exist before
        // the click.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.all<Button>().first { it.text == "应用更新" }.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog has exactly one EditText, the update address. single() fails the test if that
        // changes.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(address)
        dialog.button("检查新版本").performClick()
        return settings to dialog
    }

    /**
     * Matches the exact label, and takes the first match if several buttons share it.
     */
    private fun Dialog.button(text: String) = views(window!!.decorView).filterIsInstance<Button>().first { it.text == text }
    /** The status line: the first row of the body that holds the address field. */
    private fun Dialog.status() = ((views(window!!.decorView).filterIsInstance<EditText>().single().parent as android.view.ViewGroup)
        .getChildAt(0) as TextView).text.toString()

    /** The archive's package info, registered for the download's file as the system would read it. */
    private fun download(dialog: Dialog, archive: PackageInfo) {
        dialog.button("确认下载更新").performClick()
        val dir = File(app.cacheDir, "ota")
        // The .part file exists only while the body is still arriving. The server's 300 ms body
        // delay keeps it there long enough to be seen.
        settle(what = "download file") { dir.listFiles()?.any { it.name.endsWith(".part") } == true }
        val name = dir.listFiles()!!.first { it.name.endsWith(".part") }.name.removeSuffix(".part")
        // Registered under both the partial and the final name, so the same info is returned
        // whichever path the app parses.
        for (suffix in listOf(".part", ".apk")) shadowOf(app.packageManager).setPackageArchiveInfo(File(dir, name + suffix).absolutePath, archive)
    }

    /**
     * Passing a signature other than the default yields an archive whose signer differs from the
     * installed package's.
     */
    private fun archive(code: Int, vararg signers: Signature = arrayOf(signer)) = PackageInfo().apply {
        packageName = app.packageName; versionCode = code; versionName = "$code.0"; signatures = arrayOf(*signers)
    }

    @Test
    fun newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        release(2)
        val (settings, dialog) = check()
        settle(what = "release found") { dialog.status().startsWith("发现版本 2.0（2）") }
        download(dialog, archive(2))
        settle(what = "verified") { dialog.status().startsWith("校验通过：2.0") }
        dialog.button("校验并打开系统安装").performClick()
        // The installer is started asynchronously after the click, so the test waits until an
        // intent is recorded before taking it.
        settle(what = "installer") { shadowOf(settings).peekNextStartedActivity() != null }
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("${app.packageName}.ota", intent.data!!.authority)
        // Reading the URI through the resolver must give back exactly the bytes the server sent.
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun sameVersionReportsTheLatest() {
        // A manifest at version 1 must produce the up-to-date status instead of a download offer.
        release(1)
        val (_, dialog) = check()
        settle(what = "latest") { dialog.status().startsWith("当前已是此更新源的最新版本") }
    }

    @Test
    fun wrongDigestSignerAndSizeAndPlainHttpAreRefused() {
        release(2, sha256 = "f".repeat(64))
        var dialog = check().second
        // The download button is enabled only once the manifest has been read.
        settle { dialog.button("确认下载更新").isEnabled }
        download(dialog, archive(2))
        settle(what = "digest refused") { dialog.status() == "更新未完成：安装包 SHA-256 与清单不符" }

        release(2)
        dialog = check().second
        settle { dialog.button("确认下载更新").isEnabled }
        download(dialog, archive(2, Signature("0d0e0f")))
        settle(what = "signer refused") { dialog.status() == "更新未完成：安装包签名与当前应用不符" }

        // The size is one byte more than the server sends. The refusal comes from the response
        // itself, so download() and its archive info are not needed.
        release(2, size = apk.size + 1)
        dialog = check().second
        settle { dialog.button("确认下载更新").isEnabled }
        dialog.button("确认下载更新").performClick()
        settle(what = "size refused") { dialog.status().startsWith("更新未完成：响应大小与更新清单不符") }

        // An http manifest address is refused at the click itself, so the status is asserted at
        // once without settle.
        dialog = check("http://localhost:${server.port}/android.json").second
        assertEquals("更新地址必须使用 HTTPS", dialog.status())
        // The manifest is fetched over HTTPS but points at an http archive, which is refused only
        // after the fetch.
        release(2, host = "http://localhost:${server.port}")
        dialog = check().second
        settle(what = "http apk refused") { dialog.status().startsWith("更新未完成：") }
        assertTrue(dialog.status().contains("HTTPS"))
    }
}
