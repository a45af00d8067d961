/*
 * A fixture that each test class builds as a field. Building it clears FileProvider's cache, fully
 * starts a MainActivity under Robolectric, and wraps the engine's Dart executor so tests can call
 * channels and read what Java invoked on them. view sends the same create call Dart sends and
 * returns the view's channel name.
 */
package com.bribevel.sketches

import androidx.core.content.FileProvider
import com.bribevel.sketches.stubs.Dart
import org.robolectric.Robolectric

/** MainActivity started under Robolectric, with Dart's side on its engine's messenger. */
class App {
    init {
        // FileProvider keeps its roots in a static cache, while each test has its own data directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val dart = Dart(activity.flutterEngine.dartExecutor)

    /** Creates drawing view id as Dart does, waits for its onStart, and answers its channel. */
    fun view(id: Int = 0): String {
        dart.value<Any?>("flutter/platform_views", "create", mapOf("id" to id, "viewType" to "com.bribevel.sketches/drawingview"))
        val channel = "com.bribevel.sketches/drawingview_$id"
        // Returns only after the view has called onStart, so callers can use the channel straight
        // away.
        Dart.waitFor { dart.invoked(channel, "onStart").isNotEmpty() }
        return channel
    }
}
