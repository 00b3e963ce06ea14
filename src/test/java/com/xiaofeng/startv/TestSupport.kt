package com.xiaofeng.startv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.Store
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.file.Paths

/** The CMS stand-in of stubs/cms, started once in-process on a free port. */
object Stub {
    val server by lazy { cms.CmsStub.start(0, Paths.get("stubs/cms")) }
    val base get() = "http://127.0.0.1:${server.address.port}"
    val jsonApi get() = "$base/api.php/provide/vod/"
    val xmlApi get() = "$base/api.php/provide/vod/at/xml/"
    val json get() = Library("STUB JSON", jsonApi, 1)
    val xml get() = Library("STUB XML", xmlApi, 0)
}

/**
 * Robolectric makes a new Application for every test in one JVM, where a device makes one per
 * process. Each test starts as a new process would: the once-per-process lifecycle registrations
 * go to this test's Application, and the device has an AAC decoder.
 */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
abstract class AppTest {
    @org.junit.Before
    fun newProcess() {
        for (name in listOf("UiRepair", "LiveLaunchRepair", "TvSearchInput", "LiveUiRepair", "PlaybackRepair", "SearchRepair", "SourcePickerUi")) {
            com.xiaofeng.startv.repair.Reflect.setStatic(Class.forName("com.xiaofeng.startv.repair.$name"), "lifecycleInstalled", false)
        }
        com.xiaofeng.startv.repair.Reflect.setStatic(com.xiaofeng.startv.repair.AdaptiveUi::class.java, "installed", false)
        installAudioDecoder()
    }
}

/**
 * The device's part: Robolectric's media codec list is empty, so an AAC decoder that passes its
 * input through is registered for the stand-in's stream.
 */
fun installAudioDecoder() {
    val aac = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)
    org.robolectric.shadows.ShadowMediaCodecList.addCodec(
        org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder").setIsEncoder(false)
            .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(aac).setIsEncoder(false).build()).build())
    org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/mp4a-latm",
        org.robolectric.shadows.ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
}

/** Replaces the stored libraries with these, the first one active. */
fun useLibraries(vararg libs: Library) {
    Store.libraries().forEach { Store.removeLibrary(it.api) }
    libs.forEach { Store.addLibrary(it) }
    libs.firstOrNull()?.let { Store.setActiveLibrary(it.api) }
}

/** Runs the main looper, letting background loads post back, until the condition holds. */
fun settle(timeoutMs: Long = 10_000, what: String = "condition", until: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun Activity.content(): View = window.decorView

fun Activity.textView(text: String): TextView =
    views(content()).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }
        ?: error("no \"$text\" in ${texts(content())}")

inline fun <reified T : View> Activity.all(): List<T> = views(content()).filterIsInstance<T>()

/** Starts the activity the manifest names as launcher, as a device's home screen would. */
fun launchLauncher(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup()
}

/** The stand-in's title [id] from the JSON library, opened in the player at that line and episode as Detail does. */
fun openVod(id: String, line: Int, episode: Int): ActivityController<com.xiaofeng.startv.ui.PlayerActivity> {
    val detail = kotlinx.coroutines.runBlocking { com.xiaofeng.startv.core.CmsClient().detail(Stub.json, id) }
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    com.xiaofeng.startv.ui.PlayerActivity.openVod(host, detail, line, episode)
    return Robolectric.buildActivity(com.xiaofeng.startv.ui.PlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup()
}

/** Picks the item at [index] in the list of the latest (AppCompat) dialog. */
fun pickInDialog(index: Int) {
    val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    dialog.listView.performItemClick(null, index, index.toLong())
}

/** The activity the given one started last, created and resumed. */
fun <T : Activity> startedBy(activity: Activity, type: Class<T>): T {
    val intent = shadowOf(activity).nextStartedActivity ?: error("nothing started")
    check(intent.component?.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}
