/*
 * Connects a Flutter platform view to a native DrawingView through a method channel that belongs
 * to one view. Calls from Dart arrive in onMethodCall and have their logical coordinates and sizes
 * multiplied by the display density. They are then forwarded to DrawingView, and most replies are
 * sent from DrawingView's completion callbacks. In the other direction, the listener callbacks and
 * onStart/onStop push events back to Dart with invokeMethod on the same channel. Every incoming
 * call is answered with an error while the view is not attached to a window.
 */
package com.bribevel.sketches

import android.content.ClipboardManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Serves three roles at once: the platform view Flutter embeds, the handler for Dart calls, and
 * the DrawingViewListener that DrawingView reports its events to.
 */
internal class FlutterDrawingView(
    context: Context, messenger: BinaryMessenger, id: Int
) : PlatformView, MethodChannel.MethodCallHandler,
    DrawingViewListener {
    /**
     * The channel name ends with the platform view id, so each view instance gets its own channel
     * and calls meant for one widget never reach another.
     */
    private val channel: MethodChannel =
        MethodChannel(messenger, "com.bribevel.sketches/drawingview_$id")
    /**
     * DrawingView receives this object as its listener, which is how its events reach the onEvent,
     * onDry, onStackUpdate and onLayerUpdate methods below.
     */
    private val viewLazy = lazy { DrawingView(context, this) }
    private val drawingView: DrawingView get() = viewLazy.value
    /**
     * Pixels per logical unit, assigned once in init; for example, with a density of 2.75 a Dart
     * coordinate of 100 becomes 275 pixels.
     */
    private val density: Float
    
    // find URI content from clipboard
    private fun readClipboardUri(): Uri? {
        // check if clipboard has content
        val clipboard =
            drawingView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        var uri: Uri? = null
        if ((clip != null) && (clip.itemCount > 0)) {
            val item = clip.getItemAt(0)
            uri = item.uri
        }
        return uri
    }

    /**
     * Property initializers run before this block, so the channel and the lazy holder already
     * exist when the handler is registered here.
     */
    init {
        Log.w("FlutterDrawingView", "FlutterDrawingView init")
        channel.setMethodCallHandler(this)
        // Going through drawingView here creates the DrawingView during construction, so it
        // already exists before getView or any call from Dart.
        val metrics = drawingView.getContext().getResources().getDisplayMetrics()
        density = metrics.density
    }

    override fun onEvent(event: String) {
        channel.invokeMethod("onEvent", event)
    }

    override fun onDry(wet: Boolean) {
        channel.invokeMethod("onDry", wet)
    }

    override fun onStackUpdate(canUndo: Boolean, canRedo: Boolean) {
        // Dart reads the two flags by these exact keys.
        channel.invokeMethod("onStackUpdate", mapOf("canUndo" to canUndo, "canRedo" to canRedo))
    }

    override fun onLayerUpdate(layers: List<Map<String, Any>>) {
        channel.invokeMethod("onLayerUpdate", layers)
    }

    override fun dispose() {
        Log.w("FlutterDrawingView", "view disposed")
        // The handler is removed before destroy, so no further Dart call can reach a view that has
        // been destroyed.
        channel.setMethodCallHandler(null)
        drawingView.destroy()
    }

    override fun getView(): View {
        Log.v("FlutterDrawingView", "view retrieve")
        return drawingView
    }

    override fun onFlutterViewAttached(flutterView: View) {
        Log.w("FlutterDrawingView", "onFlutterViewAttached")
    }

    override fun onFlutterViewDetached() {
        Log.w("FlutterDrawingView", "onFlutterViewDetached")
    }

    /**
     * Each branch has to answer the result once. Branches that pass a lambda to DrawingView answer
     * later, when DrawingView calls it; the rest answer right away.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        if (!drawingView.isAttachedToWindow) {
            // Rejects every method, including clipboard and media-scan calls that do not draw,
            // while the view is off-window.
            result.error("500", "View not attached to window", null)
            return
        }
        when (methodCall.method) {
            "getClipboardData" -> {
                // The run block answers with the file bytes and returns early on success. If no
                // URI is found or reading throws, it falls through to the null reply below.
                run {
                    val uri = readClipboardUri()

                    // received an URI
                    if (uri != null) {
                        // success is true once a reply was sent, including the case where
                        // openInputStream returns null and the reply is null. It is null only when
                        // an exception skipped the reply.
                        val success = try {
                            // try to read the clipboard content into a ByteArray
                            result.success(
                                drawingView.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            )
                            true
                        } catch (e: Exception) {
                            Log.w("DrawingViewPlugin", "can't read bytes", e)
                            e.printStackTrace()
                            null
                        }
                        // the result was already sent
                        if (success != null) return@onMethodCall
                    }
                }

                // no URI or reading failed, send null
                result.success(null)
            }

            "hasClipboard" -> {
                result.success(
                    readClipboardUri() != null
                )
            }

            "getLayers" -> {
                result.success(drawingView.getLayers())
            }

            "getColor" -> {
                // Scales the tap point to pixels and replies with whatever value pickColorAt
                // passes to its callback.
                drawingView.pickColorAt(
                    (methodCall.argument<Number>("x")!!.toDouble() * density).toFloat(),
                    (methodCall.argument<Number>("y")!!.toDouble() * density).toFloat()
                ) {
                    result.success(it)
                }
            }

            "finishUndoGroup" -> {
                drawingView.closeUndoGroup { result.success(null) }
            }

            "startUndoGroup" -> {
                drawingView.openUndoGroup { result.success(null) }
            }

            "undo" -> {
                drawingView.undo { result.success(null) }
            }

            "redo" -> {
                drawingView.redo { result.success(null) }
            }

            "dry" -> {
                drawingView.dryMainLayerThen { result.success(null) }
            }
            
            "eraseLayer" -> {
                // Both stack and index are required; a missing one makes the !! throw before
                // DrawingView is called.
                val stack = methodCall.argument<Boolean>("stack")!!
                drawingView.eraseLayer(
                    methodCall.argument<Number>("index")!!.toInt(),
                    stack
                ) {
                    result.success(null)
                }
            }

            "mergeLayers" -> {
                drawingView.mergeLayers(
                    methodCall.argument<Number>("index1")!!.toInt(), methodCall.argument<Number>("index2")!!.toInt()
                ) { result.success(null) }
            }

            "copyLayer" -> {
                drawingView.duplicateLayer(methodCall.argument<Number>("index")!!.toInt()) { result.success(null) }
            }

            "deleteLayer" -> {
                val index = methodCall.argument<Number>("index")!!.toInt()
                drawingView.deleteLayer(index) {
                    result.success(null)
                }
            }

            "moveLayer" -> {
                drawingView.moveLayer(
                    methodCall.argument<Number>("index")!!.toInt(),
                    methodCall.argument<Number>("newIndex")!!.toInt()
                ) { result.success(null) }
            }

            "configureLayer" -> {
                // Only index is required; each other argument is passed through as null when Dart
                // omits it.
                drawingView.updateLayer(
                    methodCall.argument<Number>("index")!!.toInt(),
                    methodCall.argument("compositingMode"),
                    methodCall.argument("hidden"),
                    methodCall.argument("opacity"),
                    methodCall.argument("selected"),
                    methodCall.argument("alphaLock")
                ) { result.success(null) }
            }

            "flipLayer" -> {
                drawingView.flipLayer(
                    methodCall.argument<Number>("index")!!.toInt(),
                    methodCall.argument<Boolean>("horizontally")!!
                ) { result.success(null) }
            }

            "createLayer" -> {
                // Width and height are scaled and then truncated, so 360 logical units at a
                // density of 2.75 give a layer 990 pixels wide.
                drawingView.addLayer(
                    methodCall.argument<Number>("index")!!.toInt(),
                    (methodCall.argument<Number>("width")!!.toDouble() * density).toInt(),
                    (methodCall.argument<Number>("height")!!.toDouble() * density).toInt(),
                    methodCall.argument<Boolean>("stack")!!
                ) { result.success(null) }
            }

            "blendLayerWithRawData" -> {
                val index = methodCall.argument<Number>("index")!!.toInt()
                val data = methodCall.argument<ByteArray>("data")!!
                drawingView.blendLayerRawData(index, data) {
                    result.success(null)
                }
            }

            "loadLayer" -> {
                drawingView.setLayerBasePng(
                    methodCall.argument<Number>("index")!!.toInt(),
                    methodCall.argument<ByteArray>("data")!!
                ) { result.success(null) }
            }

            "setColor" -> {
                drawingView.setColor(methodCall.argument<Number>("color")!!.toInt())
                result.success(null)
            }

            "setPaper" -> {
                drawingView.setPaper(
                    methodCall.argument<String>("paper")!!,
                    methodCall.argument<Number>("color")!!.toInt(),
                    methodCall.argument<String?>("grain"),
                    methodCall.argument<String?>("grainColor")
                ) {
                    result.success(null)
                }
            }

            "loadPreset" -> {
                // The six values from the preset callback are packed into a map under their own
                // names, so Dart receives one map.
                drawingView.loadPreset(methodCall.argument<String>("preset")!!) { alpha, opacity, width, size, blendMode, dried ->
                    result.success(
                        mapOf(
                            "alpha" to alpha,
                            "opacity" to opacity,
                            "width" to width,
                            "size" to size,
                            "blendMode" to blendMode,
                            "dried" to dried
                        )
                    )
                }
            }

            "onPan" -> {
                val touchType = methodCall.argument<String>("type")!!
                // valueOf needs the string to match a TouchPhase constant name exactly; anything
                // else throws IllegalArgumentException.
                val type = DrawingView.TouchPhase.valueOf(touchType)
                val x1 = methodCall.argument<Number>("x1")!!.toDouble() * density
                val y1 = methodCall.argument<Number>("y1")!!.toDouble() * density
                // The second point is optional, and x2 and y2 stay null when Dart leaves them out.
                val x2 = methodCall.argument<Double?>("x2")?.let { it * density }
                val y2 = methodCall.argument<Double?>("y2")?.let { it * density }
                // Pressure and time are not scaled; only positions are converted to pixels.
                val pressure = methodCall.argument<Number>("pressure")!!.toFloat()
                val isStylus = methodCall.argument<Boolean>("isStylus")!!
                val straightLine = methodCall.argument<Boolean>("straightLine")!!
                val time = methodCall.argument<Number>("time")!!.toLong()
                // Answers at once with handleTouch's return value, unlike the callback-based
                // branches.
                result.success(
                    drawingView.handleTouch(
                        type, x1.toFloat(), y1.toFloat(), x2?.toFloat(), y2?.toFloat(),
                        time, pressure, isStylus, straightLine
                    )
                )
            }

            "onTap" -> {
                val x = methodCall.argument<Number>("x")!!.toDouble() * density
                val y = methodCall.argument<Number>("y")!!.toDouble() * density
                drawingView.applyTap(x.toFloat(), y.toFloat())
                result.success(null)
            }

            "saveLayer" -> {
                // Layer size arrives in logical units and is truncated after scaling, just as in
                // createLayer.
                val width = methodCall.argument<Number>("width")!!.toDouble() * density
                val height = methodCall.argument<Number>("height")!!.toDouble() * density
                val index = methodCall.argument<Number>("index")!!.toInt()
                drawingView.getLayerRawData(
                    index,
                    width.toInt(),
                    height.toInt(),
                ) {
                    result.success(it)
                }
            }

            "savePreview" -> {
                val width = methodCall.argument<Number>("width")!!.toDouble() * density
                val height = methodCall.argument<Number>("height")!!.toDouble() * density
                // The "paper" flag chooses whether the paper is in the preview, and the "png" flag
                // whether the pixels are turned into a PNG.
                val withPaper = methodCall.argument<Boolean>("paper")!!
                val asPng = methodCall.argument<Boolean>("png")!!
                // Replies with whatever data the callback yields: PNG-encoded when asPng is set,
                // otherwise the raw form that getPreviewRawData produces.
                drawingView.getPreviewRawData(width.toInt(), height.toInt(), withPaper, asPng) {
                    result.success(it)
                }
            }

            "clearHistory" -> {
                // Resets undo history and replies at once, without a callback.
                drawingView.initUndo()
                result.success(null)
            }

            "setBrushSize" -> {
                // Size is passed without scaling by density, unlike positions and layer sizes, and
                // the reply is setBrushWidth's return value.
                result.success(
                    drawingView.setBrushWidth(
                        methodCall.argument<Number>("size")!!.toFloat(),
                        methodCall.argument<Boolean>("apply")!!
                    )
                )
            }

            "setBrushComposing" -> {
                drawingView.setBrushComposing(methodCall.argument<Number>("mode")!!.toInt())
                result.success(null)
            }

            "setBrushOpacity" -> {
                drawingView.setBrushOpacity(methodCall.argument<Number>("opacity")!!.toFloat())
                result.success(null)
            }

            "enableSymmetric" -> {
                // This call's arguments are a bare Boolean rather than a map; any other type
                // throws ClassCastException here.
                drawingView.setCoordinatesInverted(methodCall.arguments as Boolean)
                result.success(null)
            }

            "imageSaved" -> {
                val path = methodCall.argument<String>("path")!!
                // Asks the media scanner to index the saved file. A null MIME type lets the
                // scanner infer it from the file, and the reply is sent without waiting for the
                // scan to finish.
                MediaScannerConnection.scanFile(
                    drawingView.context, arrayOf<String>(path), null, ScanCompletedListener
                )
                result.success(null)
            }

            else -> {
                // Method names not handled above get the channel's standard notImplemented reply.
                result.notImplemented()
            }
        }
    }

    override fun onStart() {
        // Forwards the start and stop notifications to Dart with no arguments.
        channel.invokeMethod("onStart", null)
    }

    override fun onStop() {
        channel.invokeMethod("onStop", null)
    }

    /**
     * A single stateless listener object is shared by every scan request, and it only logs the
     * path once the scan is complete.
     */
    private object ScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {
            Log.i("FlutterDrawingView", "Finished scanning " + path)
        }
    }
}
