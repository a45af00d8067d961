package com.bribevel.sketches

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Choreographer
import androidx.core.content.FileProvider
import com.bribevel.sketches.engine.DrawingRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// wrapper of the drawing renderer
// that handles the drawing operations through an OpenGL surface view

@SuppressLint("ViewConstructor")
class DrawingView(context: Context, private val listener: DrawingViewListener) : GLSurfaceView(context), DrawingRenderer.RendererListener, DrawingRenderer.FillingListener, DrawingRenderer.BrushListener {

    // data

    private val renderer = DrawingRenderer()

    var straightLineEnable = false;
    var onPanRejected = false;
    private var stickerTouch = false;

    private var mainLayerWet: Boolean? = null

    // preset description
    private var currentPreset = ""
    private var presetDetail = ""

    // preset params
    private var presetFlow = 0.0f
    private var presetOpacity = 0.0f
    private var presetBrushWidth = 0.0f
    private var presetCompositingMode: Int = 0
    private var presetAlphaLocked: Boolean = false

    // delegate enums

    enum class TouchPhase {
        START,
        UPDATE,
        END
    }

    // life cycle

    init {
        // set context type
        setEGLContextClientVersion(2)
        // Asks to keep the EGL context across pause so GL-held layer contents need not be rebuilt.
        // The device may still drop it.
        setPreserveEGLContextOnPause(true)
        // initialize renderer and set listener
        renderer.initialize(context.applicationContext, this)
        // initialize must precede setRenderer, and setRenderMode is only valid after setRenderer.
        setRenderer(renderer)
        // set renderer rendering mode
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
    }

    // get actual size stuff

    private fun getLayerCount(): Int {
        // the first index (0) is an hidden layer not used by the user
        return renderer.NumberOfLayers() - 1
    }

    private fun getPatternRotation(): Float {
        // format is <name>%r<degrees>%a<alpha>%
        val rotStr = presetDetail.split("%").drop(1).find { a -> a.startsWith("r") }
        val rotDeg =
            when (rotStr) {
                null -> 0.0
                else -> rotStr.substring(1).toDouble()
            }
        // The angle is negated, and portrait adds another -90°. For example "r45" gives -π/4 in
        // landscape and -3π/4 (≈ -2.356) in portrait. A missing r segment gives 0 before the
        // portrait adjustment.
        var rotRadians = -Math.toRadians(rotDeg)
        // also take into account the screen orientation
        val res = context.applicationContext.resources
        if (res.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // adjust
            rotRadians -= Math.toRadians(90.0);
        }
        return rotRadians.toFloat()
    }

    private fun getPatternAlpha(): Float {
        // format is <name>%r<degrees>%a<alpha>%
        val alphaStr = presetDetail.split("%").drop(1).find { a -> a.startsWith("a") }
        val alphaInt =
            when (alphaStr) {
                null -> 100
                else -> alphaStr.substring(1).toInt()
            }
        // "a50" gives 0.5. With no a segment the alpha is 1.0.
        return alphaInt.toFloat() / 100.0f
    }

    private fun getPatternPath(): String? {
        // Details starting with "color" mean a plain fill, so no pattern path is returned.
        if (this.presetDetail.startsWith("color")) {
            // it's a plain color
            return null
        }
        // format is <name>%r<degrees>%a<alpha>%
        val nameStr = this.presetDetail.split("%").first()
        // The name is the text before the first '%'. For example "brush%r30%a80%" maps to
        // "patterns/brush.xml".
        return "patterns/$nameStr.xml"
    }

    // UI stuff interface

    private var lastTouchTime = 0.0f
    private var prevX = 0.0f
    private var prevY = 0.0f

    private var touchX = 0.0f
    private var touchY = 0.0f
    private var startX = 0.0f
    private var startY = 0.0f

    private var holdX = 0.0f
    private var holdY = 0.0f

    private var touchTime = 0L
    private var strokeStartTime = 0L

    private var invertCoordinates = false

    private var frameCallbackActive = false
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            val dx = touchX - prevX
            val dy = touchY - prevY
            val dist = sqrt(dx * dx + dy * dy)

            // Frame time in seconds. Moving 30 px within one 60 Hz frame (dt ≈ 0.0167 s) gives a
            // speed of about 1800 px/s. A dt of zero or less reports 0 instead of dividing.
            val currentTime = frameTimeNanos / 1e9f
            val dt = currentTime - lastTouchTime
            // speed in distance per second
            val speed = if (dt > 0f) dist / dt else 0f
            renderer.SetBrushSpeed(speed)

            lastTouchTime = currentTime
            prevX = touchX
            prevY = touchY

            requestRedraw()

            // Re-register callback for next frame
            if (frameCallbackActive) {
                // Choreographer callbacks fire only once, so the callback re-registers while
                // frameCallbackActive is set. stopFrameCallback clears the flag and removes any
                // pending one.
                startFrameCallback()
            }
        }
    }

    private fun startFrameCallback() {
        this.frameCallbackActive = true
        // Choreographer.getInstance is per thread, so the registration is posted to this view's
        // handler to bind it to the UI thread's Choreographer.
        this.post { Choreographer.getInstance().postFrameCallback(frameCallback) }
    }

    private fun stopFrameCallback() {
        this.frameCallbackActive = false
        this.post {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
            requestRedraw()
        }
    }

    // dry layer timer to start straight line mode

    private val holdRunnable = Runnable {
        if (straightLineEnable) {
            return@Runnable
        }
        // A wet stroke is ended and undone, then the layer is dried. Straight-line mode is enabled
        // only in the dry callback, so the replayed line is drawn on the dried layer.
        if (mainLayerWet == true) {
            // stop current stroke before dry
            renderer.OnTouchEnded(touchX, touchY, touchTime)
            // remove current stroke
            this.undo {}
            // dry all layers
            this.dryMainLayerThen {
                // then enable straight line
                this.enableStraightLine()
            }
        } else {
            // straight line mode
            this.enableStraightLine()
        }
    }

    // straight line mode

    private fun enableStraightLine() {
        this.straightLineEnable = true
        // disable filter smoothing to avoid shaky lines
        this.renderer.SetFilterEnabled(false)
        // replay current stroke in straight line mode
        replayStroke(false)
        // rerender the view
        requestRedraw()
    }

    /**
     * Cancels the stroke in progress and redraws it as the start point plus the latest touch, so
     * each call yields a two-point straight line. With end true, the stroke is also closed and the
     * layer dried after the renderer has processed the end.
     */
    private fun replayStroke(end: Boolean) {
        // remove current stroke
        this.renderer.CancelCurrentStroke()
        // re-enter startpoint
        this.renderer.OnTouchBegan(startX, startY, strokeStartTime)
        // enter second point, which will result in a straight line
        if (end) {
            this.renderer.OnTouchEnded(touchX, touchY, touchTime)
            this.renderer.post { dryMainLayerThen {} }
        } else {
            this.renderer.OnTouchMoved(touchX, touchY, touchTime)
        }
    }

    // layer state stuff

    private fun setMainLayerWet(wet: Boolean) {
        // The listener is notified only on a change, including the first value after null.
        if (this.mainLayerWet != wet) {
            this.mainLayerWet = wet
            listener.onDry(wet);
        }
    }

    /**
     * Re-posts itself on the renderer queue until the layer count equals expectedCount, then runs
     * innerOp once. A count that never matches keeps it re-posting.
     */
    private fun queueLayerOp(expectedCount: Int, innerOp: () -> Unit) {
        // GL operations are asynchronous
        // so we need to wait for the layer count to reach the expected value
        // before we operate on it
        renderer.post {
            if (expectedCount == getLayerCount()) {
                innerOp()
            } else {
                // not done yet, check again later
                queueLayerOp(expectedCount, innerOp)
            }
        }
        // make sure accumulate event is processed
        requestRedraw()
    }

    /**
     * idx is the caller's 0-based layer, and the renderer index is idx + 1 because renderer layer
     * 0 is hidden. Opacity is reported as 0..100 and truncated, so 0.756 becomes 75.
     */
    private fun buildLayerInfo(idx: Int): HashMap<String, Any> {
        // note that unique idx starts at 1 so we add 1
        return hashMapOf(
            "uid" to renderer.GetUniqueIdentifier(idx + 1),
            "index" to idx,
            "compositingMode" to renderer.GetCompositingMode(idx + 1),
            "hidden" to renderer.IsHidden(idx + 1),
            "alphaLock" to renderer.IsAlphaLocked(idx + 1),
            "opacity" to ((renderer.GetOpacity(idx + 1) * 100.0f).toInt()),
            "selected" to (renderer.GetLayerIndex() == idx + 1)
        )
    }

    fun dryMainLayerThen(callback: () -> Unit) {
        renderer.DryMainLayer()
        renderer.post {
            setMainLayerWet(false)
            callback()
        }
        requestRedraw()
    }

    // internal

    private fun requestRedraw() {
        this.post {
            invalidate()
            requestRender()
        }
    }

    /**
     * Callers pass width × height × 4 bytes in RGBA order, the buffer layout of ARGB_8888. A
     * shorter buffer makes copyPixelsFromBuffer throw. Null is passed straight to cb on the
     * calling thread.
     */
    private fun pixelToPngBytes(
        width: Int,
        height: Int,
        bytes: ByteArray?,
        cb: (ByteArray?) -> Unit
    ) {
        if (bytes == null) {
            // error
            cb(bytes)
        } else {
            // this might be a bit heavy, make sure we run this on a background thread
            CoroutineScope(Dispatchers.Default).launch {
                val bitmap: Bitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val pngBytes = stream.toByteArray()
                // cb runs on the main thread, and the bitmap is recycled only after cb returns.
                withContext(Dispatchers.Main) {
                    cb(pngBytes)
                }
                bitmap.recycle()
            }
        }
    }

    // delegate

    fun mergeLayers(from: Int, to: Int, callback: () -> Unit) {
        // Note that unique identifier is 1 indexed
        this.renderer.Merge(from + 1, to + 1)
        // Example: merging from 3 to 1 selects renderer index 2 (layer 1). Merging from 1 to 3
        // selects renderer index 3, which is layer 2.
        if (to <= from) {
            // the merged layer keeps the unique identifier of to
            this.renderer.SetLayerIndex(to + 1)
        } else {
            // the from layer below is gone,
            // so the merged layer moves down by one (to + 1 - 1)
            this.renderer.SetLayerIndex(to)
        }
        this.renderer.post(callback)
        requestRedraw()
    }

    fun moveLayer(from: Int, to: Int, callback: () -> Unit) {
        Log.w("DrawerView", "move from $from to $to")
        this.renderer.Move(from + 1, to + 1)
        this.renderer.SetLayerIndex(to + 1)
        this.renderer.post { callback() }
        requestRedraw()
    }

    fun pickColorAt(x: Float, y: Float, callback: (Int) -> Unit) {
        this.renderer.GetColorAtPoint(x, y, object : DrawingRenderer.ColorListener {
            override fun onColorReady(color: FloatArray) {
                post {
                    // Renderer color is RGBA floats in 0..1, packed here as ARGB with rounding.
                    // For example [1, 0.5, 0, 1] gives 0xFFFF8000, since 0.5·255+0.5 = 128 = 0x80.
                    var argb = (color[3] * 255.0f + 0.5f).toInt() shl 24
                    argb = argb or ((color[0] * 255.0f + 0.5f).toInt() shl 16)
                    argb = argb or ((color[1] * 255.0f + 0.5f).toInt() shl 8)
                    argb = argb or (color[2] * 255.0f + 0.5f).toInt()
                    callback(argb)
                }
            }
        })
        requestRedraw()
    }

    fun updateLayer(
        layer: Int,
        mode: Int?,
        hidden: Boolean?,
        opacity: Int?,
        selected: Boolean?,
        alphaLocked: Boolean?,
        callback: () -> Unit
    ) {
        // Note that layer is 0 indexed
        if (mode != null) {
            // Note that unique identifier is 1 indexed
            this.renderer.SetCompositingMode(layer + 1, mode)
        }
        if (hidden != null) {
            this.renderer.SetHidden(layer + 1, hidden)
        }
        if (opacity != null) {
            // opacity is 0..100 and the renderer takes 0..1, so 75 becomes 0.75.
            this.renderer.SetOpacity(layer + 1, opacity / 100.0f, true)
        }
        // selected false does not deselect. Only true changes the current layer.
        if (selected == true) {
            this.renderer.SetLayerIndex(layer + 1)
        }
        if (alphaLocked != null) {
            this.renderer.SetAlphaLocked(layer + 1, alphaLocked)
        }
        this.renderer.post(callback)
        requestRedraw()
    }

    fun blendLayerRawData(layer: Int, data: ByteArray, callback: () -> Unit) {
        // Note that layer is 0 indexed
        // force the Normal compositing mode
        // instead of the current layer blending mode
        this.renderer.BlendLayerWithRawData(
            layer + 1,
            data,
            DrawingRenderer.CompositingMode.Normal.value,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
            false
        )
        this.renderer.post(callback)
        requestRedraw()
    }

    fun setLayerBasePng(layer: Int, data: ByteArray, callback: () -> Unit) {
        // Note that layer is 0 indexed
        this.renderer.SetLayerBasePNG(
            layer + 1,
            data,
            object : DrawingRenderer.LayerBasePNGSetListener {
                override fun onLayerBasePNGSet(layerID: Int) {
                    post {
                        callback()
                    }
                }
            }
        )
        this.requestRedraw()
    }

    fun openUndoGroup(callback: () -> Unit) {
        this.renderer.OpenUndoGroup()
        this.renderer.post(callback)
        requestRedraw()
    }

    fun closeUndoGroup(callback: () -> Unit) {
        this.renderer.CloseUndoGroup()
        this.renderer.post(callback)
        requestRedraw()
    }

    fun undo(callback: () -> Unit) {
        this.renderer.Undo()
        this.renderer.post(callback)
        requestRedraw()
    }

    fun redo(callback: () -> Unit) {
        this.renderer.Redo()
        this.renderer.post(callback)
        requestRedraw()
    }

    /**
     * mainLayerWet is reset to null so that the first stack event always notifies the listener.
     * Each event is handled on the renderer queue after the operation, and tags whose index is
     * outside the layer list only skip the "updated" mark.
     */
    fun initUndo() {
        // here we force the state to be computed
        this.mainLayerWet = null
        this.renderer.InitUndoManager()
        this.renderer.SetUndoStackHandler(StackEventListener { tag ->
            renderer.post {
                // set wet
                setMainLayerWet(renderer.IsMainLayerWet())
                // update can undo and can redo flags
                listener.onStackUpdate(renderer.CanUndo(), renderer.CanRedo())
                // parse the layer index from tag
                val layerIndex = StackEventListener.parseLayerIndex(tag)
                // callback return all layers
                val layers = getLayers()
                // set recently affected layer updated state for quick redraw
                if (layerIndex in layers.indices) {
                    layers[layerIndex]["updated"] = true;
                }
                listener.onLayerUpdate(layers);
            }
        })
        requestRedraw()
    }

    /**
     * A "fill." prefix stores the rest as presetDetail, e.g. "fill.brush%r30%a80%" becomes preset
     * "fill" with detail "brush%r30%a80%". Other names leave presetDetail as it was.
     */
    fun loadPreset(name: String, callback: (Float, Float, Float, Float, Int, Boolean) -> Unit) {
        if (name.startsWith("fill.")) {
            this.presetDetail = name.substring(5)
            this.currentPreset = "fill"
        } else {
            this.currentPreset = name
        }
        val loadAsSpecialTool = isFillOrCutter(this.currentPreset)
        // no scissor rectangle for
        // the Fill and Cutter tools
        this.renderer.SetScissorEnabled(!loadAsSpecialTool)
        // Close-path smoothing is on only for fill and cutter, while the scissor rectangle is off
        // only for them.
        this.renderer.SetTesselatorClosePathSmoothingEnable(loadAsSpecialTool)
        Log.d("DrawerView", "loadPreset $name")
        this.renderer.LoadPreset("xmls/$currentPreset.xml",
            object : DrawingRenderer.PresetLoadedListener {
                override fun onPresetLoaded(
                    loaded: Boolean,
                    flow: Float,
                    opacity: Float,
                    brushWidth: Float,
                    compositingMode: Int,
                    alphaLocked: Boolean
                ) {
                    Log.d(
                        "DrawerView",
                        "loaded ? $loaded, opacity: $opacity, brushWidth: $brushWidth"
                    )
                    post {
                        // If loading fails, the callback still runs with the previously stored
                        // preset values.
                        if (loaded) {
                            presetFlow = flow
                            presetOpacity = opacity
                            presetBrushWidth = brushWidth
                            presetCompositingMode = compositingMode
                            presetAlphaLocked = alphaLocked
                        }
                        callback(
                            presetFlow,
                            presetOpacity,
                            renderer.GetBrushWidth(),
                            presetBrushWidth,
                            presetCompositingMode,
                            presetAlphaLocked
                        )
                        // set mainLayerWet
                        setMainLayerWet(renderer.IsMainLayerWet() && !presetAlphaLocked)
                    }
                    requestRedraw()
                }
            })
        requestRedraw()
    }

    fun setPaper(
        paper: String,
        color: Int,
        textureA: String?,
        textureB: String?,
        callback: () -> Unit
    ) {
        // Channels 0..255 become 0..1 for the renderer.
        val r = android.graphics.Color.red(color) / 255.0f
        val g = android.graphics.Color.green(color) / 255.0f
        val b = android.graphics.Color.blue(color) / 255.0f
        val a = android.graphics.Color.alpha(color) / 255.0f
        this.renderer.SetPaper(
            paper,
            floatArrayOf(r, g, b, a),
            textureA,
            textureB,
            object : DrawingRenderer.PaperSetListener {
                override fun onPaperSet() {
                    post(callback)
                }
            },
            true
        )
        requestRedraw()
    }

    fun setBrushWidth(width: Float, scaling: Boolean): Float {
        this.renderer.SetBrushWidth(width, scaling)
        // Returns the width reported by the renderer rather than echoing the requested one.
        return this.renderer.GetBrushWidth()
    }

    fun setBrushOpacity(opacity: Float) {
        // this only changes the alpha of the stroke
        this.renderer.SetStrokeOpacity(opacity)
    }

    fun setColor(color: Int) {
        // alpha is stored in a separate value
        this.renderer.SetBrushAlpha(android.graphics.Color.alpha(color) / 255.0f)
        this.renderer.SetBrushColor(
            android.graphics.Color.red(color) / 255.0f,
            android.graphics.Color.green(color) / 255.0f,
            android.graphics.Color.blue(color) / 255.0f,
        )
    }

    fun setBrushComposing(mode: Int) {
        this.renderer.SetBrushCompositingMode(mode)
    }

    fun setCoordinatesInverted(inverted: Boolean) {
        this.invertCoordinates = inverted
    }

    /**
     * The wet main layer is dried first. The renderer adds the layer asynchronously, so work
     * continues in queueLayerOp once the count has grown by one.
     */
    fun addLayer(idx: Int, width: Int, height: Int, above: Boolean, callback: () -> Unit) {
        val oldCount = getLayerCount()
        Log.w("DrawerView", "createLayer at index $idx - current count is $oldCount")
        if (this.renderer.IsMainLayerWet()) {
            // dry the wet main layer before adding a layer
            this.renderer.DryMainLayer()
        }
        // this function is not synchronous !
        // wait for the layer count to grow before using the new layer
        this.renderer.AddLayer(width, height, above)
        queueLayerOp(oldCount + 1) {
            Log.w("DrawerView", "Layer created at index $idx - current count is ${getLayerCount()}")
            // The new layer lands at index oldCount, the top. It is moved only when the caller
            // asked for another position, e.g. with 3 layers and idx 1, moveLayer(3, 1).
            if (oldCount != idx) {
                // here we insert the layer at the correct index
                moveLayer(oldCount, idx, callback)
            } else {
                // here the created layer is already at the correct index
                // that is, it's the upper layer
                // set current layer to above
                this.renderer.SetLayerIndex(oldCount + 1)
                // we're done !
                callback()
            }
        }
        requestRedraw()
    }

    /**
     * The last remaining layer is never deleted. It is erased and reset to mode 0, visible,
     * opacity 100, selected and unlocked.
     */
    fun deleteLayer(idx: Int, callback: () -> Unit) {
        val layerCount = getLayerCount();
        Log.w("DrawerView", "deleteLayer $idx - old count is $layerCount")
        if (layerCount == 1) {
            // clear and reset layer instead of destroying it
            this.eraseLayer(idx, true) {
                this.updateLayer(idx, 0, false, 100, true, false, callback)
            }
        } else {
            this.renderer.DeleteLayer(idx + 1)
            // if the layer is the last one
            if ((idx + 1) == layerCount) {
                // update layer index
                this.renderer.SetLayerIndex(idx)
            }
            queueLayerOp(layerCount - 1, callback)
        }
    }

    fun eraseLayer(idx: Int, clear: Boolean, callback: () -> Unit) {
        this.renderer.EraseLayer(idx + 1, clear)
        this.renderer.post(callback)
        requestRedraw()
    }

    fun flipLayer(idx: Int, horizontal: Boolean, callback: () -> Unit) {
        this.renderer.Flip(idx + 1, horizontal)
        this.renderer.post(callback)
        requestRedraw()
    }

    fun getLayerRawData(idx: Int, width: Int, height: Int, callback: (ByteArray?) -> Unit) {
        // An index past the last layer returns null at once, without a renderer call.
        if (idx >= getLayerCount()) {
            callback(null)
            return
        }
        this.renderer.GetLayerCurrentRawData(
            idx + 1,
            object : DrawingRenderer.LayerRawDataReadyListener {
                override fun onLayerRawDataReady(layerID: Int, bytes: ByteArray?) {
                    post {
                        pixelToPngBytes(width, height, bytes, callback)
                    }
                }
            },
            width,
            height,
            false
        )
        requestRedraw()
    }

    fun getLayers(): MutableList<HashMap<String, Any>> {
        val allLayers: MutableList<HashMap<String, Any>> = mutableListOf();
        val layerCount = getLayerCount();
        // Gives an empty list when no user layer exists.
        for (i in 0..layerCount - 1) {
            // gather layer information
            allLayers.add(buildLayerInfo(i));
        }
        return allLayers;
    }

    fun getPreviewRawData(
        width: Int,
        height: Int,
        withBackground: Boolean,
        convertToPng: Boolean,
        callback: (ByteArray?) -> Unit
    ) {
        // Renderer layer 0 is the background. It is hidden only for this capture and shown again
        // in the listener before the result is delivered.
        if (!withBackground) {
            // if background not needed set the background layer hidden
            this.renderer.SetHidden(0, true)
        }
        this.renderer.GetPreviewRawData(
            object : DrawingRenderer.PreviewRawDataReadyListener {
                override fun onPreviewRawDataReady(bytes: ByteArray?) {
                    if (!withBackground) {
                        // make sure to set background back to visible
                        this@DrawingView.renderer.SetHidden(0, false)
                        // re-render the output
                        this@DrawingView.requestRedraw()
                    }
                    if (convertToPng) {
                        this@DrawingView.pixelToPngBytes(width, height, bytes, callback)
                    } else {
                        this@DrawingView.post { callback(bytes) }
                    }
                }
            },
            width,
            height,
            false,
            false
        )
        requestRedraw()
    }

    fun duplicateLayer(idx: Int, callback: () -> Unit) {
        this.renderer.Duplicate(idx + 1)
        this.renderer.post(callback)
        requestRedraw()
    }

    // event handling

    // here we return true if the event was handled, false otherwise
    fun handleTouch(
        type: TouchPhase,
        pencil_x: Float, pencil_y: Float,
        finger_x: Float?, finger_y: Float?,
        timestamp: Long,
        pressure: Float,
        penOnly: Boolean,
        straightLineEnabled: Boolean
    ): Boolean {

        if (type == TouchPhase.START) {
            // it is important to enable the motion stabilisation filter here
            // it might have been disabled by the straight line mode
            this.renderer.SetFilterEnabled(true)
            // line mode always starts disabled
            this.straightLineEnable = false;
            // reset onPanRejected
            this.onPanRejected = false;
            // switch primary and secondary touch x and y if a sticker exists
            // this is kept for the whole lifetime of the touch event
            this.stickerTouch = (
                    finger_y != null && finger_x != null &&
                            // only switch if a sticker exists
                            this.renderer.StickerExists() &&
                            // pen is outside the sticker and finger is on sticker
                            (
                                    !this.renderer.IsTouchInsideSticker(pencil_x, pencil_y) &&
                                            this.renderer.IsTouchInsideSticker(finger_x, finger_y)
                                    )
                    )
        }

        // switch primary and secondary touch coordinate if a sticker exists
        val finalTouchX = if (this.stickerTouch && finger_x != null) finger_x else pencil_x
        val finalTouchY = if (this.stickerTouch && finger_y != null) finger_y else pencil_y

        // When swapped, the pencil is treated as the secondary touch and the finger as the primary
        // one.
        val fingerX = if (this.stickerTouch) pencil_x else finger_x
        val fingerY = if (this.stickerTouch) pencil_y else finger_y

        // check for pan, and reject it if the touch is outside of the sticker
        if (type == TouchPhase.START && fingerY != null && !this.renderer.IsTouchInsideSticker(
                finalTouchX,
                finalTouchY
            )
        ) {
            // pan rejected because finger is outside of the sticker
            this.onPanRejected = true;
        }

        // keep last touch position
        this.touchX = finalTouchX
        this.touchY = finalTouchY
        this.touchTime = timestamp

        // if pan rejected do not handle anything
        if (this.onPanRejected) {
            return false
        }
        // check if hold is active
        // is computed from the OnDown event
        val pos_pixel_error = 1.0f
        val dx = holdX - finalTouchX
        val dy = holdY - touchY
        val movesFingerMoreThanOnePixel: Boolean =
            sqrt(abs(dx * dx + dy * dy)) > pos_pixel_error
        // cancel hold if ended
        // or the finger moves more than pos_pixel_error
        // cancel nothing on move == pixel_error
        if (straightLineEnabled &&
            (type != TouchPhase.UPDATE || movesFingerMoreThanOnePixel)
        ) {
            this.removeCallbacks(holdRunnable)
        }
        // here we will handle the event !
        when (type) {
            TouchPhase.START -> {
                // clear sticker
                if (this.currentPreset == "cutter" &&
                    this.renderer.StickerExists() &&
                    // make sure touch is not on sticker
                    !this.renderer.IsTouchInsideSticker(
                        finalTouchX,
                        finalTouchY
                    )
                ) {
                    // apply it and re-render
                    this.renderer.ApplySticker()
                    this.requestRedraw()
                }
                // handle event
                if (penOnly) {
                    // touch is stylus, begin and move stroke immediately
                    this.renderer.OnStylusTouchBegan(
                        finalTouchX, finalTouchY,
                        timestamp, pressure,
                        false, 0.0f, 0.0f, 0.0f
                    )
                    this.renderer.OnStylusTouchMoved(
                        finalTouchX, finalTouchY,
                        timestamp, pressure,
                        0.0f, 0.0f,
                        0.0f
                    )
                } else {
                    this.renderer.OnTouchBegan(
                        finalTouchX,
                        finalTouchY,
                        timestamp
                    )
                    this.renderer.OnTouchMoved(
                        finalTouchX,
                        finalTouchY,
                        timestamp
                    )
                    // call begin and move for finger too
                    if (fingerX != null && fingerY != null) {
                        this.renderer.OnOtherTouchBegan(fingerX, fingerY, timestamp)
                        this.renderer.OnOtherTouchMoved(fingerX, fingerY, timestamp)
                    }
                }
                // The start point and time are kept for replayStroke, and the previous position
                // for the speed computed by frameCallback.
                this.lastTouchTime = System.nanoTime() / 1e9f
                this.prevX = this.touchX
                this.prevY = this.touchY
                this.startX = this.prevX
                this.startY = this.prevY
                this.strokeStartTime = timestamp
                // start frames callback to pass the brush speed
                this.startFrameCallback()
            }

            TouchPhase.UPDATE -> {
                if (this.straightLineEnable) {
                    // remove and re-add second point to latest straight line
                    this.replayStroke(false)
                } else {
                    // add new point to stroke
                    if (penOnly) {
                        this.renderer.OnStylusTouchMoved(
                            finalTouchX,
                            finalTouchY,
                            timestamp,
                            pressure,
                            0.0f,
                            0.0f,
                            0.0f
                        )
                    } else {
                        this.renderer.OnTouchMoved(
                            finalTouchX,
                            finalTouchY,
                            timestamp
                        )
                        if (fingerX != null) {
                            this.renderer.OnOtherTouchMoved(fingerX, fingerY!!, timestamp)
                        }
                    }
                }
                // start the timer if the finger has moved and the stroke is not already straight one
                if (straightLineEnabled &&
                    !this.straightLineEnable &&
                    !isFillOrCutter(this.currentPreset) &&
                    movesFingerMoreThanOnePixel
                ) {
                    // potential line start point
                    this.holdX = finalTouchX
                    this.holdY = finalTouchY
                    // 400 ms without moving turns the stroke into a straight line.
                    this.postDelayed(holdRunnable, 400)
                }
            }

            TouchPhase.END -> {
                // The final replay also ends the stroke and dries the main layer.
                if (this.straightLineEnable) {
                    // replay one last time
                    this.replayStroke(true)
                } else {
                    // add last point
                    if (penOnly) {
                        this.renderer.OnStylusTouchEnded(
                            finalTouchX, finalTouchY,
                            timestamp, pressure,
                            0.0f, 0.0f, 0.0f
                        )
                    } else {
                        this.renderer.OnTouchEnded(
                            finalTouchX,
                            finalTouchY,
                            timestamp
                        )
                        if (fingerX != null) {
                            this.renderer.OnOtherTouchEnded(fingerX, fingerY!!, timestamp)
                        }
                    }
                }
                // stop the frames callback
                this.stopFrameCallback()
            }
        }
        return true
    }

    /**
     * Cutter taps toggle between creating a sticker from the current layer and applying it. Fill
     * taps use the pattern parsed from presetDetail.
     */
    fun applyTap(x: Float, y: Float) {
        // the current preset decides how the tap is handled
        if (this.currentPreset == "cutter") {
            if (!this.renderer.StickerExists()) {
                // create sticker
                this.renderer.CreateStickerFromLayer(renderer.GetLayerIndex())
                this.postStickerRequest()
            } else {
                // apply it and re-render
                this.renderer.ApplySticker()
            }
        } else if (this.currentPreset == "fill") {
            this.renderer.FillLayerWithColorAtPosition(
                this.renderer.GetLayerIndex(),
                x,
                y,
                this.getPatternAlpha(),
                this.getPatternRotation(),
                1.0f,
                arrayOf(this.getPatternPath(), null),
                floatArrayOf(1.0f, 1.0f, 1.0f),
                intArrayOf(0, 0, 0)
            )
        } else {
            // disable scissor rectangle
            if (this.currentPreset.startsWith("watercolor")) {
                // Watercolor taps ignore the scissor rectangle only for this tap. It is re-enabled
                // after the renderer processes the tap.
                renderer.SetScissorEnabled(false)
                renderer.post { renderer.SetScissorEnabled(true) }
            }
            this.renderer.Tap(x, y)
        }
        this.requestRedraw()
    }

    /**
     * Runs after queued renderer work, so the undo and redo flags include the new sticker. Null
     * bytes skip the clipboard, and any failure is only logged.
     */
    private fun postStickerRequest() {
        this.renderer.post {
            // update undo and redo flags
            this.listener.onStackUpdate(this.renderer.CanUndo(), this.renderer.CanRedo())
            // request the sticker image and copy it to the clipboard
            this.renderer.GetStickerPNG(object : DrawingRenderer.StickerPNGReadyListener {
                override fun onStickerPNGReady(bytes: ByteArray?) {
                    bytes?.run {
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                val cbManager =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val imagePath = File(context.cacheDir, "images")
                                val newFile = File(imagePath, "copy.png")
                                withContext(Dispatchers.IO) {
                                    var outBytes: ByteArray = this@run;
                                    // rotate in portrait
                                    if (MainActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                        val matrix = Matrix()
                                        matrix.postRotate(-90f)
                                        // If decoding fails, the unrotated bytes are written.
                                        val original = BitmapFactory.decodeByteArray(this@run, 0, this@run.size)
                                        if (original != null) {
                                            val rotated = Bitmap.createBitmap(
                                                original,
                                                0,
                                                0,
                                                original.width,
                                                original.height,
                                                matrix,
                                                true
                                            )
                                            original.recycle()
                                            val baos = ByteArrayOutputStream()
                                            rotated.compress(Bitmap.CompressFormat.PNG, 100, baos)
                                            outBytes = baos.toByteArray()
                                            rotated.recycle()
                                        }
                                    }
                                    // images/copy.png in the cache is replaced on every cut, so
                                    // only the latest sticker is kept.
                                    newFile.delete()
                                    newFile.parentFile?.mkdirs()
                                    newFile.createNewFile()
                                    newFile.writeBytes(outBytes)
                                }
                                // The authority must match a FileProvider declared in the
                                // manifest, and the file's directory must be covered by its paths,
                                // or this throws and the clip is skipped.
                                val contentUri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    newFile
                                )
                                val cbData = ClipData("copy.png", arrayOf("image/png"), ClipData.Item(contentUri))
                                cbManager.setPrimaryClip(cbData)
                                listener.onEvent("cut")
                            } catch (error: Throwable) {
                                Log.e("DrawerView", "can't clip image", error)
                            }
                        }
                    }
                }
            })
            this@DrawingView.requestRedraw()
        }
    }

    // life cycle

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pending renderer events are dropped before the default preset loads. currentPreset and
        // presetDetail are not changed here.
        this.renderer.FlushAllEvents()
        Log.w("DrawerView", "onAttachedToWindow")
        // always start from a generic preset
        this.renderer.LoadPreset(
            "xmls/pencil.02.xml",
            object : DrawingRenderer.PresetLoadedListener {
                override fun onPresetLoaded(
                    loaded: Boolean,
                    flow: Float,
                    opacity: Float,
                    brushWidth: Float,
                    compositingMode: Int,
                    alphaLocked: Boolean
                ) {
                    if (loaded) {
                        presetFlow = flow
                        presetOpacity = opacity
                        presetBrushWidth = brushWidth
                        presetCompositingMode = compositingMode
                        presetAlphaLocked = alphaLocked
                    }
                }
            }
        )
        // set background color
        this.renderer.SetBackgroundColor(0.9372549f, 0.9372549f, 0.9372549f);
        // bind filling handler
        this.renderer.SetFillingHandler(this)
        // bind brush handler
        this.renderer.SetBrushHandler(this)
    }

    override fun onDetachedFromWindow() {
        // flush everything
        this.renderer.FlushAllEvents()
        // notify the listener
        listener.onStop();
        // call super to destroy the OpenGL surface
        super.onDetachedFromWindow()
        Log.w("DrawerView", "onDetachedFromWindow")
    }

    // callbacks from rendering core

    override fun surfaceInitialized() {
        // onStart runs only after work already queued on the renderer.
        this.renderer.post {
            listener.onStart()
        }
        Log.w("DrawerView", "surfaceInitialized")
    }

    override fun onFillingNeeded(coordinates: FloatArray) {
        Log.d("DrawerView", "onFillingNeeded")
    }

    /**
     * The cutter erases its closed path from the current layer instead of filling it, then copies
     * the cut to the clipboard.
     */
    override fun onTesselationNeeded(coordinates: FloatArray) {
        Log.d("DrawerView", "onTesselationNeeded")
        val isSticker = this.currentPreset == "cutter"
        // the renderer gets a copy of the coordinates
        val clonedTopology = coordinates.copyOf()
        // One path spanning all points: 200 floats give indices [0, 100].
        val halfSize = coordinates.size / 2L
        val indices = longArrayOf(0L, halfSize)
        // the cutter does not fill the path, it erases it
        val usePaths = !isSticker
        this.renderer.TesselationHandlerReturn(
            // force close the path
            true,
            // no progressive
            false,
            if (usePaths) 1 else 0,
            // vertices
            if (usePaths) clonedTopology else null,
            // path edges
            if (usePaths) indices else null,
            //indices
            null,
            // pattern opacity
            this.getPatternAlpha(),
            // pattern rotation
            this.getPatternRotation(),
            // scale
            1.0f,
            // path
            arrayOf(this.getPatternPath(), null),
            // pattern tint
            floatArrayOf(1.0f, 1.0f, 1.0f),
            // blend modes
            intArrayOf(0, 0, 0)
        )
        if (!usePaths) {
            // erase the path from the layer for the sticker
            this.renderer.EraseLayerWithPaths(
                this.renderer.GetLayerIndex(),
                // egde count
                1,
                clonedTopology,
                indices
            )
            this.postStickerRequest()
        }
        this.requestRedraw()
    }

    /**
     * The brush handler gets the point plus a mirrored copy. Portrait mirrors vertically and
     * landscape horizontally. With width 1000 and an x scale of 2, x = 100 mirrors to 400.
     */
    override fun onRenderAtPoint(coordinates: FloatArray) {
        // append the mirrored point depending on the screen orientation
        if (this.invertCoordinates) {
            this.renderer.BrushHandlerReturn(
                floatArrayOf(
                    coordinates[0],
                    coordinates[1],
                    if (context.applicationContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        coordinates[0]
                    else
                        width / this.renderer.xScale - coordinates[0],
                    if (context.applicationContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        height / renderer.yScale - coordinates[1]
                    else
                        coordinates[1],
                )
            )
        } else {
            this.renderer.BrushHandlerReturn(
                coordinates
            )
        }
    }

    fun destroy() {
        // flush everything
        this.renderer.FlushAllEvents()
        // destroy stuff
        this.renderer.release()
    }

    companion object {
        private val SPECIAL_PRESETS =
            arrayOf(
                "fill",
                "cutter"
            )

        /**
         * Exact match only. "fill." names are reduced to "fill" in loadPreset before this check.
         */
        fun isFillOrCutter(preset: String): Boolean {
            return SPECIAL_PRESETS.contains(preset)
        }
    }
}
