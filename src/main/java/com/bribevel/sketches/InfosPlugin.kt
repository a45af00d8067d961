/*
 * Answers Dart queries about the display, bundled assets and content URIs over a method channel
 * that is registered when the engine attaches. The current MainActivity is held from attach until
 * final detach, and every query reads through it. With no activity, every call answers
 * notImplemented. "screenSize" combines real display metrics, orientation and cutout safe insets
 * into one map. "loadAsset" reads on the IO dispatcher and replies on Main, while "readBytes"
 * reads on the calling thread, and "fullScreen" replies only when the activity runs its callback.
 */
package com.bribevel.sketches

import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves screen, asset and file data on "com.bribevel.sketches/infos". It needs an attached
 * MainActivity.
 */
class InfosPlugin: MethodCallHandler, FlutterPlugin, ActivityAware {

    /**
     * Null before attach and after final detach. It is kept through a config-change detach,
     * because that callback leaves it alone, and it is replaced on reattach.
     */
    private var activity : MainActivity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws if the host is not MainActivity, whose runWhenFullScreen this plugin
        // relies on.
        activity = binding.activity as MainActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as MainActivity
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, "com.bribevel.sketches/infos").setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Copied to a local so the non-null smart cast holds inside the launched coroutine and the
        // callbacks.
        val activity = this.activity
        if (activity == null) {
            // There is no return here. The following null check keeps the call from being answered
            // twice.
            result.notImplemented()
        }
        if (activity != null) {
            when (call.method) {
                "fullScreen" -> {
                    // The reply is sent from the callback, so Dart's call stays pending until
                    // runWhenFullScreen invokes it.
                    activity.runWhenFullScreen {
                        result.success(true)
                    }
                }
                "screenSize" -> {
                    val windowManager = activity.getWindowManager()

                    val display = windowManager.getDefaultDisplay()
                    val metrics = DisplayMetrics()
                    // Real metrics cover the whole display, including system bars, not just the
                    // app window.
                    @Suppress("DEPRECATION")
                    display.getRealMetrics(metrics)

                    val resources = activity.getResources()
                    val orientation = resources.configuration.orientation

                    var width = metrics.widthPixels
                    var height = metrics.heightPixels
                    // Cutout insets need API 28 (P). Older devices and screens without a cutout
                    // report all four insets as 0.
                    val insets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null) {
                            val cutOut = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout()!!
                            mapOf(
                                "left" to cutOut.getSafeInsetLeft(),
                                "top" to cutOut.getSafeInsetTop(),
                                "right" to cutOut.getSafeInsetRight(),
                                "bottom" to cutOut.getSafeInsetBottom()
                            )
                        } else {
                            mapOf("left" to 0, "top" to 0, "right" to 0, "bottom" to 0)
                        }
                    } else {
                        mapOf("left" to 0, "top" to 0, "right" to 0, "bottom" to 0)
                    }
                    // In portrait the reported width and height are swapped
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // For example, metrics of 1080 wide by 2340 high in portrait are sent as
                        // width 2340, height 1080.
                        val tmp = height
                        height = width
                        width = tmp
                    }
                    // pixelRatio is the density scale factor, not DPI. The four inset keys are
                    // merged into this same map, so Dart receives seven keys.
                    val res = hashMapOf<String, Any>(
                        "width" to width ,
                        "height" to height,
                        "pixelRatio" to metrics.density
                    )
                    res.putAll(insets)
                    result.success(res)
                }
                "loadAsset" -> {
                    // The whole argument payload is the asset path, not a named key.
                    val path = call.arguments<String>()
                    // The asset path is read on the IO dispatcher. The reply goes back on Main
                    // because Result must be answered on the main thread. An asset that can't be
                    // opened or read answers an error.
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            // use closes the asset stream even when reading throws.
                            val data = activity.assets.open(path).use { it.readBytes() }
                            withContext(Dispatchers.Main) {
                                result.success(data)
                            }
                        } catch (e: IOException) {
                            withContext(Dispatchers.Main) {
                                result.error("500", e.message, null)
                            }
                        }
                    }
                }
                "readBytes" -> {
                    // The "uri" argument is required, and the !! throws if it is absent. The
                    // stream is read on the calling thread, and the reply is null when the
                    // resolver returns no stream. A file that can't be opened or read answers an
                    // error.
                    val uri = call.argument<String>("uri")!!
                    val data = try {
                        // A missing file throws FileNotFoundException, which is an IOException, so
                        // it takes the error branch.
                        activity.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
                    } catch (e: IOException) {
                        result.error("500", e.message, null)
                        // Leaves onMethodCall so the error is the only reply.
                        return
                    }
                    result.success(data)
                }
                "getFlavorName" -> {
                    // A fixed flavor string, not derived from any build setting.
                    result.success("china")
                }
                else -> result.notImplemented()
            }
        }
    }
}
