package com.xiaofeng.startv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.Store
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: does the host's part only. Robolectric creates the App and launches the manifest's
 * launcher activity; after the loads settle it saves target/start.png and prints the screen's
 * texts. -Dstart.cms=API (with -Dstart.type=0 for XML) adds that library as Settings' direct CMS
 * entry does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val api = System.getProperty("start.cms").orEmpty()
        if (api.isNotEmpty()) {
            Store.addLibrary(Library(Uri.parse(api).host!!, api, System.getProperty("start.type", "1").toInt()))
            Store.setActiveLibrary(api)
        }
        val activity = launchLauncher().get()
        idleFor(8000)
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} (target/start.png):")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
