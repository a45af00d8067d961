/*
 * Sets up the Flutter engine with the infos plugin, the purchase plugin backed by Alipay on the
 * application context, and a factory that builds a drawing view for each platform view id Dart
 * creates. The orientation lives in a companion field so drawing views can read it through
 * getOrientation without a reference to the activity. It is refreshed in onCreate and on every
 * configuration change. runWhenFullScreen posts its callback to the decor view, so the callback
 * runs only after the window has handled the flag change.
 */
package com.bribevel.sketches

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * The Flutter host: registers the infos and purchase plugins and the drawing view factory, and
 * keeps the current orientation for DrawingView.
 */
class MainActivity : FlutterFragmentActivity() {

    companion object {
        private var orientation = Configuration.ORIENTATION_UNDEFINED

        @JvmStatic
        fun getOrientation(): Int = orientation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate, so the field is already current before any of the
        // activity's own start-up runs.
        orientation = resources.configuration.orientation
        super.onCreate(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        orientation = newConfig.orientation
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.plugins.add(InfosPlugin())
        flutterEngine.plugins.add(IapPlugin(AlipayIapService(applicationContext)))
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "com.bribevel.sketches/drawingview",
            object : PlatformViewFactory() {
                // Each view gets the engine's messenger and its id. The tests see that id as the
                // suffix of the view's channel name.
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    FlutterDrawingView(context, messenger, viewId)
            })
    }

    /** Hides the system bars, then runs the callback once the window has taken the change. */
    fun runWhenFullScreen(callback: () -> Unit) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        }
        window.decorView.post(callback)
    }
}
