/*
 * Checks how the app is wired at start. The infos plugin answers flavor, screen, asset and file
 * queries, the iap plugin is reachable, and the orientation field follows configuration changes. A
 * drawing view's channel lives from the platform view create call until dispose. Infos errors
 * arrive as messages starting with a 500 code, and unknown methods as not implemented.
 */
package com.bribevel.sketches

import android.content.res.Configuration
import android.net.Uri
import android.util.DisplayMetrics
import android.view.WindowManager
import com.bribevel.sketches.stubs.Dart
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = App()
    private val infos = "com.bribevel.sketches/infos"

    @Test
    fun startsWithPluginsAndFollowsOrientation() {
        assertEquals("china", app.dart.value(infos, "getFlavorName"))
        app.dart.value<Any?>("com.bribevel.sketches/iap", "update")
        assertTrue(app.dart.invoked("com.bribevel.sketches/iap", "update").isNotEmpty())
        // Robolectric starts in portrait by default.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, MainActivity.getOrientation())

        // +land adds landscape to the current qualifiers, and configurationChange delivers it to
        // the activity, which updates the field.
        RuntimeEnvironment.setQualifiers("+land")
        app.controller.configurationChange(app.activity.resources.configuration)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, MainActivity.getOrientation())
    }

    @Test
    fun canvasStartsAndStops() {
        val channel = app.view(0)
        assertTrue(app.dart.invoked(channel, "onStart").isNotEmpty())
        // A new view starts with a single layer at index 0.
        assertEquals(listOf(0), app.dart.value<List<Map<String, Any>>>(channel, "getLayers").map { it["index"] })
        assertTrue(app.dart.call(channel, "noSuchMethod").notImplemented)

        // Dispose sends onStop, and afterwards the view's channel answers every call as not
        // implemented.
        app.dart.value<Any?>("flutter/platform_views", "dispose", mapOf("id" to 0))
        assertTrue(app.dart.invoked(channel, "onStop").isNotEmpty())
        assertTrue(app.dart.call(channel, "getLayers").notImplemented)

        // a view made before the activity's window is up refuses calls
        val created = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val dart = Dart(created.flutterEngine.dartExecutor)
        dart.value<Any?>("flutter/platform_views", "create", mapOf("id" to 1, "viewType" to "com.bribevel.sketches/drawingview"))
        assertEquals("500 View not attached to window", dart.call("com.bribevel.sketches/drawingview_1", "getLayers").error)
    }

    @Test
    fun infosAnswerScreenAssetsAndFiles() {
        assertEquals(true, app.dart.value(infos, "fullScreen"))
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        val metrics = DisplayMetrics()
        app.activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        val size = app.dart.value<Map<String, Any>>(infos, "screenSize")
        // Width and height come back swapped relative to the display metrics, and the top inset is
        // 0 here.
        assertEquals(metrics.heightPixels, size["width"])
        assertEquals(metrics.widthPixels, size["height"])
        assertEquals(metrics.density, size["pixelRatio"])
        assertEquals(0, size["top"])

        val asset = app.activity.assets.open("xmls/fill.xml").readBytes()
        // loadAsset returns the asset's bytes unchanged.
        assertArrayEquals(asset, app.dart.value(infos, "loadAsset", "xmls/fill.xml"))

        val file = File.createTempFile("sketch", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertArrayEquals(byteArrayOf(1, 2, 3), app.dart.value(infos, "readBytes", mapOf("uri" to Uri.fromFile(file).toString())))
        file.delete()
        // readBytes takes a file URI. Once the file is deleted it fails with a 500 error, as a
        // missing asset does.
        assertTrue(app.dart.call(infos, "readBytes", mapOf("uri" to Uri.fromFile(file).toString())).error!!.startsWith("500"))
        assertTrue(app.dart.call(infos, "loadAsset", "xmls/none.xml").error!!.startsWith("500"))
        assertTrue(app.dart.call(infos, "noSuchMethod").notImplemented)
    }
}
