/*
 * Connects an Android GLSurfaceView to a native drawing engine loaded from the "engine" library.
 * The GL-thread callbacks forward surface creation, size changes and every frame into native
 * functions, and the external functions expose brushes, layers, undo, stickers, replay, paper and
 * image export. The listener interfaces are objects handed to native calls to receive their
 * results. initialize must run before the surface is created so that the asset manager and display
 * metrics can be read. Work queued through post can come from any thread and reaches the main
 * thread only after a frame has been drawn.
 */
package com.bribevel.sketches.engine

import android.content.Context
import android.content.res.AssetManager
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * As a GLSurfaceView.Renderer, its three overrides are called on the GLSurfaceView rendering
 * thread, not the UI thread.
 */
class DrawingRenderer : GLSurfaceView.Renderer {

    /**
     * Bound to the main looper, so every task it posts runs on the UI thread no matter which
     * thread calls post.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A lock-free queue, so post can add from any thread while the GL thread drains it in
     * onDrawFrame; tasks leave in the order they were added.
     */
    private val callbacks: Queue<() -> Unit> = ConcurrentLinkedQueue()

    /**
     * Held as nullable so release can drop it; only initialize sets it.
     */
    private var context: Context? = null
    private var listener: RendererListener? = null

    /**
     * Display density relative to the 160 dpi baseline, set in onSurfaceChanged; it stays 0 until
     * the first size change.
     */
    var xScale: Float = 0.0f
    var yScale: Float = 0.0f

    // external methods
    external fun OnSurfaceCreated(assetManager: AssetManager)
    /**
     * Receives the surface size in pixels plus the density scales computed in onSurfaceChanged.
     */
    external fun OnSurfaceChanged(width: Int, height: Int, xScale: Float, yScale: Float)
    external fun SetScreenSize(width: Int, height: Int, xScale: Float, yScale: Float)
    /**
     * onSurfaceChanged sets this to cover the whole surface, starting at the origin.
     */
    external fun SetDrawingFrame(x: Int, y: Int, width: Int, height: Int)
    external fun OnDrawFrame()
    external fun Undo()
    external fun Redo()
    external fun NumberOfLayers(): Int
    external fun SetLayerIndex(layerIndex: Int)
    external fun GetLayerIndex(): Int
    external fun Tap(x: Float, y: Float)
    external fun OnTouchBegan(x: Float, y: Float, time: Long)
    external fun OnTouchMoved(x: Float, y: Float, time: Long)
    external fun OnTouchEnded(x: Float, y: Float, time: Long)
    external fun OnOtherTouchBegan(x: Float, y: Float, time: Long)
    external fun OnOtherTouchMoved(x: Float, y: Float, time: Long)
    external fun OnOtherTouchEnded(x: Float, y: Float, time: Long)
    external fun OnStylusTouchBegan(x: Float, y: Float, time: Long, pressure: Float, isEraser: Boolean, tiltX: Float, tiltY: Float, orientation: Float)
    external fun OnStylusTouchMoved(x: Float, y: Float, time: Long, pressure: Float, tiltX: Float, tiltY: Float, orientation: Float)
    external fun OnStylusTouchEnded(x: Float, y: Float, time: Long, pressure: Float, tiltX: Float, tiltY: Float, orientation: Float)
    external fun SetBrushWidth(size: Float, isEraser: Boolean)
    external fun GetBrushWidth(): Float
    external fun SetMinBrushWidth(layerIndex: Int, width: Float, isEraser: Boolean)
    external fun SetBrushAngle(angle: Float)
    external fun GetBrushAngle(): Float
    external fun SetBrushAlpha(alpha: Float)
    external fun SetMinBrushAlpha(layerIndex: Int, alpha: Float)
    external fun SetBrushSpeed(value: Float)
    external fun SetBrushColor(r: Float, g: Float, b: Float)
    external fun SetStrokeOpacity(opacity: Float)
    external fun Merge(fromLayer: Int, toLayer: Int)
    external fun Flip(layerIndex: Int, isHorizontally: Boolean)
    external fun Move(fromLayer: Int, toLayer: Int)
    external fun IsAlphaLocked(layerIndex: Int): Boolean
    external fun IsHidden(layerIndex: Int): Boolean
    external fun SetAlphaLocked(layerIndex: Int, alphaLocked: Boolean)
    external fun SetHidden(layerIndex: Int, hidden: Boolean)
    external fun GetOpacity(layerIndex: Int): Float
    external fun SetOpacity(layerIndex: Int, opacity: Float, dontRecord: Boolean)
    external fun GetCompositingMode(layerIndex: Int): Int
    external fun SetCompositingMode(layerIndex: Int, mode: Int)
    external fun SetDarkenEdgesOpacity(layerIndex: Int, opacity: Float)
    external fun LoadPreset(path: String, listener: PresetLoadedListener)
    external fun IsFilterEnabled(): Boolean
    external fun SetFilterEnabled(value: Boolean)
    external fun SetScissorEnabled(value: Boolean)
    external fun IsMainLayerWet(): Boolean
    external fun SetUndoStackHandler(listener: UndoStackListener)
    external fun CloseUndoGroup()
    external fun OpenUndoGroup()
    external fun DryMainLayer(): Boolean
    external fun IsTouchInsideSticker(x: Float, y: Float): Boolean
    external fun GetColorAtPoint(x: Float, y: Float, listener: ColorListener)
    external fun EraseLayer(layerIndex: Int, shouldFill: Boolean)
    external fun EraseLayerWithPaths(layerIndex: Int, length: Int, pathsX: FloatArray, pathsY: LongArray)
    external fun EraseLayerWithMask(layerIndex: Int, mask: ByteArray)
    external fun AddLayer(width: Int, height: Int, above: Boolean)
    external fun DeleteLayer(layerIndex: Int)
    external fun Duplicate(layerIndex: Int)
    external fun BlendLayerWithRawData(layerIndex: Int, rawData: ByteArray, compositingMode: Int, blendFactor: Int, flag: Boolean)
    external fun BlendLayerWithRawDataWH(layerIndex: Int, rawData: ByteArray, x: Int, y: Int, flag: Boolean, width: Int, height: Int)
    external fun SetReplayOrientation(orientation: Int)
    external fun SetReplayDocumentSize(width: Int, height: Int)
    external fun SetReplayDocumentOffset(x: Int, y: Int)
    external fun ReplayShouldRefresh(): Boolean
    external fun Replay(path: ByteArray, listener: ReplayListener): Int
    external fun StartRecord(listener: RecordListener)
    external fun RecordNewAnimation(x: Float, y: Float)
    external fun StopRecord()
    external fun StopCurrentAnimation()
    external fun StopRecordCurrentAnimation()
    external fun IsAnimating(): Boolean
    external fun InitUndoManager()
    external fun CanUndo(): Boolean
    external fun CanRedo(): Boolean
    external fun SetMaskFileName(filename: String)
    external fun SetMaskPixels(data: ByteArray)
    external fun BrushHandlerReturn(values: FloatArray)
    external fun RecordHandlerReturn(value: ByteArray)
    external fun GetPreviewRawData(listener: PreviewRawDataReadyListener, width: Int, height: Int, showMask: Boolean, showUI: Boolean)
    external fun GetPreviewPNG(listener: PreviewPNGReadyListener, width: Int, height: Int, showMask: Boolean, showUI: Boolean)
    external fun GetLayerCurrentRawData(layerIndex: Int, listener: LayerRawDataReadyListener, width: Int, height: Int, showMask: Boolean)
    external fun GetLayerCurrentPNG(layerIndex: Int, listener: LayerPNGReadyListener, width: Int, height: Int, showMask: Boolean)
    external fun ApplyStickerOnNewLayer(border: Boolean)
    external fun RemoveSticker()
    external fun SetPaper(name: String, mode: FloatArray, placement: String?, folder: String?, listener: PaperSetListener, deletable: Boolean)
    external fun GetUniqueIdentifier(layerIndex: Int): String
    external fun GetStickerPNG(listener: StickerPNGReadyListener)
    external fun CreateSticker(data: ByteArray)
    external fun CreateStickerFromLayer(layerIndex: Int)
    external fun ApplySticker()
    external fun SetStickerRenderDeltaTime(delta: Float)
    external fun StickerExists(): Boolean
    external fun SetBackgroundColor(r: Float, g: Float, b: Float)
    external fun SetDefaultTimeConstant(value: Float)
    external fun SetBackgroundTexture(path: ByteArray, chessSize: Int, theme: Int)
    external fun SetBackgroundTextureFrame(newZoom: Int, newAngle: Int, newOffsetX: Int, newOffsetY: Int)
    external fun SetBackgroundTextureHidden(hidden: Boolean)
    external fun SetTesselatorClosePathSmoothingEnable(value: Boolean)
    external fun SetCheckerTexture(data: ByteArray, size: Int, theme: Int)
    external fun SetFillingHandler(listener: FillingListener)
    external fun FillingHandlerReturn(layerSource: ByteArray, applyToClip: Boolean, clearBitmap: Boolean, nothingToDraw: ByteArray, uniqueIdentifier: String, patternOpacity: Float, patternRotation: Float, patternScale: Float, patternPaths: Array<String>, patternTint: FloatArray, blendModes: IntArray)
    external fun TesselationHandlerReturn(closePath: Boolean, progressive: Boolean, pathCount: Int, pointsFloats: FloatArray?, pointsLong: LongArray?, uniqueIdentifier: String?, patternOpacity: Float, patternRotation: Float, patternScale: Float, patternPaths: Array<String?>, patternTint: FloatArray, blendModes: IntArray)
    external fun CancelCurrentStroke()
    external fun SetLayerBasePNG(layerIndex: Int, rawData: ByteArray, listener: LayerBasePNGSetListener)
    external fun SetLayerBaseRawData(layerIndex: Int, rawData: ByteArray, listener: LayerBaseRawDataSetListener)
    external fun ApplyRenderLayer()
    external fun SetRenderLayerWithRawData(layerBytes: ByteArray, applyDrawBase: Boolean, listener: RenderLayerListener)
    external fun SetBrushCompositingMode(mode: Int)
    external fun SetBrushHandler(listener: BrushListener)
    external fun FlushAllEvents(): Boolean
    external fun FillLayerWithColorAtPosition(index: Int, x: Float, y: Float, patternOpacity: Float, patternRotation: Float, patternScale: Float, patternPaths: Array<String?>, patternTint: FloatArray, blendModes: IntArray)
    external fun DrawSticker()

    /**
     * The init block loads the native library when the class is first initialized, before any
     * external function can be called; if the library is missing, that initialization throws
     * UnsatisfiedLinkError.
     */
    companion object {
        private const val TAG = "DrawingRenderer"
        init {
            System.loadLibrary("engine")
        }
    }

    /**
     * Notified from onSurfaceChanged on the GL thread after every size change, not only the first,
     * so an implementation that touches views must switch to the UI thread itself.
     */
    interface RendererListener {
        fun surfaceInitialized()
    }

    interface UndoStackListener {
        fun onUndoStackUndoEvent(data: ByteArray)
        fun onUndoStackRedoEvent(data: ByteArray)
        fun onUndoStackStackEvent(data: ByteArray)
        fun onUndoStackUnstackEvent(data: ByteArray)
    }

    interface RecordListener {
        fun onAppendData(data: ByteArray)
        fun onRecordNeeded()
    }

    interface ReplayListener {
        fun onReplayNeeded(data: ByteArray)
    }

    interface BrushListener {
        fun onRenderAtPoint(data: FloatArray)
    }

    /**
     * onTesselationNeeded declares CloneNotSupportedException, so Java callers of this interface
     * must handle it.
     */
    interface FillingListener {
        fun onFillingNeeded(coordinates: FloatArray)
        @Throws(CloneNotSupportedException::class)
        fun onTesselationNeeded(coordinates: FloatArray)
    }

    interface ColorListener {
        fun onColorReady(result: FloatArray)
    }

    interface LayerRawDataReadyListener {
        fun onLayerRawDataReady(layerIndex: Int, rawbytes: ByteArray?)
    }

    interface LayerPNGReadyListener {
        fun onLayerPNGReady(layerIndex: Int, pngbytes: ByteArray)
    }

    interface LayerBaseRawDataSetListener {
        fun onLayerBaseRawDataSet(which: Int)
    }

    interface LayerBasePNGSetListener {
        fun onLayerBasePNGSet(which: Int)
    }

    interface PreviewRawDataReadyListener {
        fun onPreviewRawDataReady(rawbytes: ByteArray?)
    }

    interface PreviewPNGReadyListener {
        fun onPreviewPNGReady(pngbytes: ByteArray)
    }

    interface StickerPNGReadyListener {
        fun onStickerPNGReady(pngbytes: ByteArray?)
    }

    interface RenderLayerListener {
        fun onRender(width: Int, height: Int, rawData: Int)
    }

    interface PaperSetListener {
        fun onPaperSet()
    }

    interface PresetLoadedListener {
        fun onPresetLoaded(loaded: Boolean, jitter: Float, minOpacity: Float, speed: Float, compositingMode: Int, opacityEnabled: Boolean)
    }

    /**
     * Pairs each mode with a fixed integer, for example Multiply.value is 1; the compositing
     * functions above take plain Int rather than this enum.
     */
    enum class CompositingMode(val value: Int) {
        Normal(0),
        Multiply(1),
        Screen(2),
        Lighten(3),
        Darken(4),
        Auto(5);
    }

    /**
     * Stores the references as given; they are used later on the GL thread, so call this before
     * the view creates its surface.
     */
    fun initialize(context: Context, listener: RendererListener) {
        this.context = context
        this.listener = listener
    }

    /**
     * Runs once per frame on the GL thread: the native frame is drawn first, then every queued
     * task is forwarded to the main thread, so a task never runs before the frame that followed
     * its post.
     */
    override fun onDrawFrame(gl: GL10) {
        OnDrawFrame() // cpp rendering

        // hand tasks submitted via post() over to the main thread
        var callback = callbacks.poll()
        // poll returns null once the queue is empty, which ends the loop; a task added by another
        // thread while the loop runs can still be forwarded in this same frame.
        while (callback != null) {
            // Only handing the task to the handler here keeps UI work off the GL thread and keeps
            // the render loop from waiting on it.
            handler.post(callback)
            callback = callbacks.poll()
        }
    }

    /**
     * Called on the GL thread after creation and on every resize; it recomputes the density
     * scales, pushes them with the new size to native code, resets the drawing frame and then
     * notifies the listener.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        val metrics = DisplayMetrics()
        (context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
        // Dividing by the 160 dpi baseline gives a scale factor; for example, an xdpi of 480 gives
        // an xScale of 3.0, and 320 gives 2.0.
        xScale = metrics.xdpi / 160.0f
        yScale = metrics.ydpi / 160.0f
        OnSurfaceChanged(width, height, xScale, yScale)

        // Runs after OnSurfaceChanged, so the frame is set against the size just given to native
        // code.
        SetDrawingFrame(0,0, width, height)

        // The listener fires only after native code knows the new size and frame, so drawing calls
        // made from the callback use the current surface.
        listener?.surfaceInitialized()
    }

    /**
     * Passes the AssetManager into native code so it can read bundled assets; when no context is
     * set, native surface setup is skipped without any error.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log.d(TAG, "onSurfaceCreated")

        context?.let {
            OnSurfaceCreated(it.assets)
        }
    }

    // queues a task that is posted to the main thread after the next OnDrawFrame()
    fun post(callback: () -> Unit) {
        // An add never blocks and the queue has no limit, so tasks collect until the next
        // onDrawFrame drains them.
        callbacks.add(callback)
    }

    // drops the references to context and listener
    fun release() {
        // Tasks already in the queue are not cleared and will still be posted; after this, a later
        // onSurfaceCreated skips native setup and surfaceInitialized is no longer called.
        context = null
        listener = null
    }
}
