// Stand-in for the native renderer library "engine" behind DrawingRenderer's external funs (a
// renderer: not rebuilt). A Robolectric shadow that keeps the document on int pixel arrays (ARGB)
// and computes every answer from the calls it got. Renderer layer 0 is the paper; touch points are
// in pixels, the brush handler's points in pixels divided by the screen scale.
package com.bribevel.sketches.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bribevel.sketches.engine.DrawingRenderer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Every edit runs through change(), which snapshots all layers, the current index and the sticker
 * before and after the action and pushes one undo record; Undo and Redo restore whole snapshots,
 * and while an undo group is open record() only keeps the latest tag, so one record is made when
 * the outermost group closes. A stroke's begin() takes its own snapshot; moveTo() spaces dabs a
 * quarter of the brush width apart, and each dab goes to the brush handler, which must call
 * BrushHandlerReturn for anything to be painted. With the fill or cutter preset, the stroke's
 * points go to the filling handler instead. Every listener is called before the method returns.
 */
@Implements(DrawingRenderer::class)
class ShadowDrawingRenderer {

    private class Layer(var pixels: IntArray, val uid: String) {
        var hidden = false
        var opacity = 1f
        var mode = 0
        var alphaLock = false

        fun copy(uid: String = this.uid) = Layer(pixels.clone(), uid).also {
            it.hidden = hidden
            it.opacity = opacity
            it.mode = mode
            it.alphaLock = alphaLock
        }
    }

    private class State(val layers: List<Layer>, val current: Int, val sticker: IntArray?)

    private class Record(val before: State, val after: State, val tag: String)

    private var width = 0
    private var height = 0
    private var xScale = 1f
    private var yScale = 1f
    private var layers = mutableListOf<Layer>()
    private var current = 1
    private var uids = 0
    private var paper = 0xFFFFFFFF.toInt()
    private var sticker: IntArray? = null
    private var wet = false

    private var rgb = 0
    private var alpha = 1f
    private var strokeOpacity = 1f
    private var brushWidth = 1f
    private var specialTool = false

    private var strokeStart: State? = null
    private val strokePoints = mutableListOf<Float>()
    private var lastX = 0f
    private var lastY = 0f

    private val undoStack = ArrayDeque<Record>()
    private val redoStack = ArrayDeque<Record>()
    private var groupDepth = 0
    private var groupStart: State? = null
    private var groupTag: String? = null

    private var undoListener: DrawingRenderer.UndoStackListener? = null
    private var brushHandler: DrawingRenderer.BrushListener? = null
    private var fillingHandler: DrawingRenderer.FillingListener? = null

    // document

    @Implementation
    fun OnSurfaceChanged(width: Int, height: Int, xScale: Float, yScale: Float) {
        this.xScale = xScale
        this.yScale = yScale
        if (layers.isEmpty()) {
            this.width = width
            this.height = height
            layers = mutableListOf(newLayer().also { it.pixels.fill(paper) }, newLayer())
            current = 1
        }
    }

    @Implementation
    fun FlushAllEvents(): Boolean = true

    @Implementation
    fun SetBackgroundColor(r: Float, g: Float, b: Float) {
        paper = argb(1f, r, g, b)
        layers.firstOrNull()?.pixels?.fill(paper)
    }

    @Implementation
    fun SetPaper(
        name: String, mode: FloatArray, placement: String?, folder: String?,
        listener: DrawingRenderer.PaperSetListener, deletable: Boolean
    ) {
        SetBackgroundColor(mode[0], mode[1], mode[2])
        listener.onPaperSet()
    }

    // brush

    @Implementation
    fun LoadPreset(path: String, listener: DrawingRenderer.PresetLoadedListener) {
        val text = try {
            RuntimeEnvironment.getApplication().assets.open(path).use { String(it.readBytes()) }
        } catch (e: IOException) {
            listener.onPresetLoaded(false, 0f, 0f, 0f, 0, false)
            return
        }
        val values = Regex("(\\w+)=\"([^\"]*)\"").findAll(text)
            .associate { it.groupValues[1] to it.groupValues[2] }
        specialTool = path.endsWith("/fill.xml") || path.endsWith("/cutter.xml")
        brushWidth = values.getValue("width").toFloat()
        listener.onPresetLoaded(
            true, values.getValue("flow").toFloat(), values.getValue("opacity").toFloat(), brushWidth,
            values.getValue("compositingMode").toInt(), values.getValue("alphaLocked").toBoolean()
        )
    }

    @Implementation
    fun SetBrushColor(r: Float, g: Float, b: Float) {
        rgb = argb(0f, r, g, b)
    }

    @Implementation
    fun SetBrushAlpha(alpha: Float) {
        this.alpha = alpha
    }

    @Implementation
    fun SetStrokeOpacity(opacity: Float) {
        strokeOpacity = opacity
    }

    @Implementation
    fun SetBrushWidth(size: Float, isEraser: Boolean) {
        brushWidth = size
    }

    @Implementation
    fun GetBrushWidth(): Float = brushWidth

    @Implementation
    fun SetBrushHandler(listener: DrawingRenderer.BrushListener) {
        brushHandler = listener
    }

    @Implementation
    fun SetFillingHandler(listener: DrawingRenderer.FillingListener) {
        fillingHandler = listener
    }

    // strokes

    @Implementation
    fun OnTouchBegan(x: Float, y: Float, time: Long) = begin(x, y)

    @Implementation
    fun OnTouchMoved(x: Float, y: Float, time: Long) = moveTo(x, y)

    @Implementation
    fun OnTouchEnded(x: Float, y: Float, time: Long) = end(x, y)

    @Implementation
    fun OnStylusTouchBegan(
        x: Float, y: Float, time: Long, pressure: Float, isEraser: Boolean,
        tiltX: Float, tiltY: Float, orientation: Float
    ) = begin(x, y)

    @Implementation
    fun OnStylusTouchMoved(
        x: Float, y: Float, time: Long, pressure: Float, tiltX: Float, tiltY: Float, orientation: Float
    ) = moveTo(x, y)

    @Implementation
    fun OnStylusTouchEnded(
        x: Float, y: Float, time: Long, pressure: Float, tiltX: Float, tiltY: Float, orientation: Float
    ) = end(x, y)

    @Implementation
    fun CancelCurrentStroke() {
        strokeStart?.let { restore(it) }
        strokeStart = null
    }

    @Implementation
    fun Tap(x: Float, y: Float) = change("layer#$current") { dab(x, y) }

    @Implementation
    fun BrushHandlerReturn(values: FloatArray) {
        val layer = layers.getOrNull(current) ?: return
        val color = brushColor(alpha * strokeOpacity)
        val r = max(brushWidth / 2f, 1f)
        for (i in 0 until values.size - 1 step 2) {
            val cx = values[i] * xScale
            val cy = values[i + 1] * yScale
            for (py in floor(cy - r).toInt()..ceil(cy + r).toInt()) {
                for (px in floor(cx - r).toInt()..ceil(cx + r).toInt()) {
                    val dx = px + 0.5f - cx
                    val dy = py + 0.5f - cy
                    if (px in 0 until width && py in 0 until height && dx * dx + dy * dy <= r * r) {
                        paint(layer, py * width + px, color)
                    }
                }
            }
        }
    }

    @Implementation
    fun IsMainLayerWet(): Boolean = wet

    @Implementation
    fun DryMainLayer(): Boolean {
        wet = false
        return true
    }

    private fun begin(x: Float, y: Float) {
        strokeStart = snapshot()
        strokePoints.clear()
        lastX = x
        lastY = y
        strokePoints += listOf(x, y)
        if (!specialTool) dab(x, y)
    }

    private fun moveTo(x: Float, y: Float) {
        if (strokeStart == null) return
        if (!specialTool) {
            val steps = ceil(max(Math.hypot((x - lastX).toDouble(), (y - lastY).toDouble()) /
                max(brushWidth / 4.0, 1.0), 1.0)).toInt()
            for (i in 1..steps) dab(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps)
        }
        lastX = x
        lastY = y
        strokePoints += listOf(x, y)
    }

    private fun end(x: Float, y: Float) {
        val start = strokeStart ?: return
        moveTo(x, y)
        strokeStart = null
        if (specialTool) {
            fillingHandler?.onTesselationNeeded(strokePoints.toFloatArray())
        } else {
            wet = true
            record(start, "layer#$current")
        }
    }

    // each painted point is first offered to the brush handler, which hands back what to paint
    private fun dab(x: Float, y: Float) {
        val point = floatArrayOf(x / xScale, y / yScale)
        val handler = brushHandler
        if (handler != null) handler.onRenderAtPoint(point) else BrushHandlerReturn(point)
    }

    private fun paint(layer: Layer, index: Int, color: Int) {
        val dst = layer.pixels[index]
        if (!layer.alphaLock) {
            layer.pixels[index] = over(color, dst)
        } else if (dst ushr 24 != 0) {
            layer.pixels[index] = (over(color, dst) and 0xFFFFFF) or (dst and 0xFF000000.toInt())
        }
    }

    // fill and cutter

    @Implementation
    fun TesselationHandlerReturn(
        closePath: Boolean, progressive: Boolean, pathCount: Int,
        pointsFloats: FloatArray?, pointsLong: LongArray?, uniqueIdentifier: String?,
        patternOpacity: Float, patternRotation: Float, patternScale: Float,
        patternPaths: Array<String?>, patternTint: FloatArray, blendModes: IntArray
    ) {
        val vertices = pointsFloats ?: return
        val layer = layers.getOrNull(current) ?: return
        val color = brushColor(alpha * patternOpacity)
        change("layer#$current") { forEachInside(vertices) { paint(layer, it, color) } }
    }

    @Implementation
    fun EraseLayerWithPaths(layerIndex: Int, length: Int, pathsX: FloatArray, pathsY: LongArray) {
        val layer = layers.getOrNull(layerIndex) ?: return
        change("layer#$layerIndex") {
            val cut = IntArray(width * height)
            forEachInside(pathsX.copyOfRange(2 * pathsY[0].toInt(), 2 * pathsY[1].toInt())) {
                cut[it] = layer.pixels[it]
                layer.pixels[it] = 0
            }
            sticker = cut
        }
    }

    @Implementation
    fun FillLayerWithColorAtPosition(
        index: Int, x: Float, y: Float, patternOpacity: Float, patternRotation: Float,
        patternScale: Float, patternPaths: Array<String?>, patternTint: FloatArray, blendModes: IntArray
    ) {
        val layer = layers.getOrNull(index) ?: return
        val start = y.toInt() * width + x.toInt()
        if (x < 0 || y < 0 || x >= width || y >= height) return
        val target = layer.pixels[start]
        val color = over(brushColor(alpha * patternOpacity), target)
        if (color == target) return
        change("layer#$index") {
            val queue = ArrayDeque(listOf(start))
            layer.pixels[start] = color
            while (queue.isNotEmpty()) {
                val p = queue.removeFirst()
                val px = p % width
                for (n in intArrayOf(if (px > 0) p - 1 else -1, if (px < width - 1) p + 1 else -1, p - width, p + width)) {
                    if (n >= 0 && n < layer.pixels.size && layer.pixels[n] == target) {
                        layer.pixels[n] = color
                        queue.addLast(n)
                    }
                }
            }
        }
    }

    // pixel centres inside the polygon [x0, y0, x1, y1, ...] (even-odd rule)
    private fun forEachInside(polygon: FloatArray, action: (Int) -> Unit) {
        val n = polygon.size / 2
        if (n < 3) return
        val ys = (0 until n).map { polygon[2 * it + 1] }
        for (py in max(0, floor(ys.min()).toInt()) until minOf(height, ceil(ys.max()).toInt() + 1)) {
            val cy = py + 0.5f
            val crossings = mutableListOf<Float>()
            for (i in 0 until n) {
                val j = (i + 1) % n
                val y1 = polygon[2 * i + 1]
                val y2 = polygon[2 * j + 1]
                if ((y1 <= cy) != (y2 <= cy)) {
                    crossings += polygon[2 * i] + (cy - y1) / (y2 - y1) * (polygon[2 * j] - polygon[2 * i])
                }
            }
            crossings.sort()
            for (k in 0 until crossings.size - 1 step 2) {
                for (px in max(0, ceil(crossings[k] - 0.5f).toInt())..minOf(width - 1, floor(crossings[k + 1] - 0.5f).toInt())) {
                    action(py * width + px)
                }
            }
        }
    }

    // sticker

    @Implementation
    fun CreateStickerFromLayer(layerIndex: Int) {
        val layer = layers.getOrNull(layerIndex) ?: return
        change("layer#$layerIndex") {
            sticker = layer.pixels.clone()
            layer.pixels.fill(0)
        }
    }

    @Implementation
    fun StickerExists(): Boolean = sticker != null

    @Implementation
    fun IsTouchInsideSticker(x: Float, y: Float): Boolean {
        val b = stickerBounds() ?: return false
        return x >= b[0] && y >= b[1] && x < b[2] && y < b[3]
    }

    @Implementation
    fun ApplySticker() {
        val cut = sticker ?: return
        val layer = layers.getOrNull(current) ?: return
        change("layer#$current") {
            for (i in cut.indices) layer.pixels[i] = over(cut[i], layer.pixels[i])
            sticker = null
        }
    }

    @Implementation
    fun GetStickerPNG(listener: DrawingRenderer.StickerPNGReadyListener) {
        val cut = sticker
        val b = stickerBounds()
        if (cut == null || b == null) {
            listener.onStickerPNGReady(null)
            return
        }
        val bitmap = Bitmap.createBitmap(b[2] - b[0], b[3] - b[1], Bitmap.Config.ARGB_8888)
        bitmap.setPixels(cut, b[1] * width + b[0], width, 0, 0, bitmap.width, bitmap.height)
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        listener.onStickerPNGReady(png.toByteArray())
    }

    // left, top, right, bottom (exclusive) of the sticker's painted pixels
    private fun stickerBounds(): IntArray? {
        val cut = sticker ?: return null
        val painted = cut.indices.filter { cut[it] ushr 24 != 0 }
        if (painted.isEmpty()) return null
        return intArrayOf(
            painted.minOf { it % width }, painted.first() / width,
            painted.maxOf { it % width } + 1, painted.last() / width + 1
        )
    }

    // layers

    @Implementation
    fun NumberOfLayers(): Int = layers.size

    @Implementation
    fun SetLayerIndex(layerIndex: Int) {
        if (layerIndex in 1 until layers.size) current = layerIndex
    }

    @Implementation
    fun GetLayerIndex(): Int = current

    @Implementation
    fun GetUniqueIdentifier(layerIndex: Int): String = layers.getOrNull(layerIndex)?.uid ?: ""

    @Implementation
    fun AddLayer(width: Int, height: Int, above: Boolean) =
        change("layer#${layers.size}") { layers.add(newLayer()) }

    @Implementation
    fun DeleteLayer(layerIndex: Int) {
        if (layerIndex !in 1 until layers.size || layers.size <= 2) return
        change("layer#$layerIndex") {
            layers.removeAt(layerIndex)
            if (current > layerIndex) current--
        }
    }

    @Implementation
    fun Duplicate(layerIndex: Int) {
        val layer = layers.getOrNull(layerIndex) ?: return
        change("layer#${layerIndex + 1}") { layers.add(layerIndex + 1, layer.copy("layer-${++uids}")) }
    }

    @Implementation
    fun Move(fromLayer: Int, toLayer: Int) {
        if (fromLayer !in 1 until layers.size || toLayer !in 1 until layers.size) return
        change("layer#$toLayer") { layers.add(toLayer, layers.removeAt(fromLayer)) }
    }

    @Implementation
    fun Merge(fromLayer: Int, toLayer: Int) {
        if (fromLayer !in 1 until layers.size || toLayer !in 1 until layers.size || fromLayer == toLayer) return
        val from = layers[fromLayer]
        val to = layers[toLayer]
        change("layer#${if (fromLayer < toLayer) toLayer - 1 else toLayer}") {
            if (!from.hidden) {
                for (i in to.pixels.indices) to.pixels[i] = over(from.pixels[i], to.pixels[i], from.opacity)
            }
            layers.removeAt(fromLayer)
        }
    }

    @Implementation
    fun Flip(layerIndex: Int, isHorizontally: Boolean) {
        val layer = layers.getOrNull(layerIndex) ?: return
        change("flip#$layerIndex") {
            val source = layer.pixels.clone()
            for (i in source.indices) {
                val x = i % width
                val y = i / width
                layer.pixels[i] = if (isHorizontally) source[y * width + width - 1 - x]
                else source[(height - 1 - y) * width + x]
            }
        }
    }

    @Implementation
    fun EraseLayer(layerIndex: Int, shouldFill: Boolean) {
        val layer = layers.getOrNull(layerIndex) ?: return
        change("layer#$layerIndex") { layer.pixels.fill(0) }
    }

    @Implementation
    fun IsHidden(layerIndex: Int): Boolean = layers.getOrNull(layerIndex)?.hidden ?: false

    @Implementation
    fun SetHidden(layerIndex: Int, hidden: Boolean) = setting(layerIndex, true) { it.hidden = hidden }

    @Implementation
    fun GetOpacity(layerIndex: Int): Float = layers.getOrNull(layerIndex)?.opacity ?: 0f

    @Implementation
    fun SetOpacity(layerIndex: Int, opacity: Float, dontRecord: Boolean) =
        setting(layerIndex, !dontRecord) { it.opacity = opacity }

    @Implementation
    fun GetCompositingMode(layerIndex: Int): Int = layers.getOrNull(layerIndex)?.mode ?: 0

    @Implementation
    fun SetCompositingMode(layerIndex: Int, mode: Int) = setting(layerIndex, true) { it.mode = mode }

    @Implementation
    fun IsAlphaLocked(layerIndex: Int): Boolean = layers.getOrNull(layerIndex)?.alphaLock ?: false

    @Implementation
    fun SetAlphaLocked(layerIndex: Int, alphaLocked: Boolean) =
        setting(layerIndex, true) { it.alphaLock = alphaLocked }

    // the paper's settings (layer 0) are not user changes and are not recorded
    private fun setting(layerIndex: Int, recorded: Boolean, action: (Layer) -> Unit) {
        val layer = layers.getOrNull(layerIndex) ?: return
        if (recorded && layerIndex > 0) change("layer#$layerIndex") { action(layer) } else action(layer)
    }

    // images

    @Implementation
    fun GetLayerCurrentRawData(
        layerIndex: Int, listener: DrawingRenderer.LayerRawDataReadyListener, width: Int, height: Int,
        showMask: Boolean
    ) {
        val layer = layers.getOrNull(layerIndex)
        listener.onLayerRawDataReady(layerIndex, layer?.let { toBytes(it.pixels, width, height) })
    }

    @Implementation
    fun GetPreviewRawData(
        listener: DrawingRenderer.PreviewRawDataReadyListener, width: Int, height: Int,
        showMask: Boolean, showUI: Boolean
    ) {
        listener.onPreviewRawDataReady(toBytes(IntArray(this.width * this.height) { composite(it) }, width, height))
    }

    @Implementation
    fun GetColorAtPoint(x: Float, y: Float, listener: DrawingRenderer.ColorListener) {
        val color = if (x < 0 || y < 0 || x >= width || y >= height) 0 else composite(y.toInt() * width + x.toInt())
        listener.onColorReady(floatArrayOf(
            (color shr 16 and 0xFF) / 255f, (color shr 8 and 0xFF) / 255f, (color and 0xFF) / 255f,
            (color ushr 24) / 255f
        ))
    }

    @Implementation
    fun SetLayerBasePNG(layerIndex: Int, rawData: ByteArray, listener: DrawingRenderer.LayerBasePNGSetListener) {
        val layer = layers.getOrNull(layerIndex)
        val bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.size)
        if (layer != null && bitmap != null) {
            val source = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(source, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            change("layer#$layerIndex") { layer.pixels = scale(source, bitmap.width, bitmap.height, width, height) }
        }
        listener.onLayerBasePNGSet(layerIndex)
    }

    @Implementation
    fun BlendLayerWithRawData(layerIndex: Int, rawData: ByteArray, compositingMode: Int, blendFactor: Int, flag: Boolean) {
        val layer = layers.getOrNull(layerIndex) ?: return
        if (rawData.size != width * height * 4) return
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rawData))
        val source = IntArray(width * height)
        bitmap.getPixels(source, 0, width, 0, 0, width, height)
        change("layer#$layerIndex") {
            for (i in source.indices) layer.pixels[i] = over(source[i], layer.pixels[i])
        }
    }

    // the visible layers with their opacity, from the paper up
    private fun composite(index: Int): Int =
        layers.fold(0) { dst, layer -> if (layer.hidden) dst else over(layer.pixels[index], dst, layer.opacity) }

    // an ARGB_8888 bitmap's buffer of the document scaled to width x height
    private fun toBytes(pixels: IntArray, width: Int, height: Int): ByteArray? {
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(scale(pixels, this.width, this.height, width, height), 0, width, 0, 0, width, height)
        val buffer = ByteBuffer.allocate(width * height * 4)
        bitmap.copyPixelsToBuffer(buffer)
        return buffer.array()
    }

    private fun scale(source: IntArray, fromWidth: Int, fromHeight: Int, toWidth: Int, toHeight: Int) =
        IntArray(toWidth * toHeight) {
            source[(it / toWidth) * fromHeight / toHeight * fromWidth + (it % toWidth) * fromWidth / toWidth]
        }

    // history

    @Implementation
    fun SetUndoStackHandler(listener: DrawingRenderer.UndoStackListener) {
        undoListener = listener
    }

    @Implementation
    fun InitUndoManager() {
        undoStack.clear()
        redoStack.clear()
    }

    @Implementation
    fun CanUndo(): Boolean = undoStack.isNotEmpty()

    @Implementation
    fun CanRedo(): Boolean = redoStack.isNotEmpty()

    @Implementation
    fun OpenUndoGroup() {
        if (groupDepth++ == 0) {
            groupStart = snapshot()
            groupTag = null
        }
    }

    @Implementation
    fun CloseUndoGroup() {
        if (groupDepth == 0 || --groupDepth > 0) return
        groupTag?.let { record(groupStart!!, it) }
    }

    @Implementation
    fun Undo() {
        val record = undoStack.removeLastOrNull() ?: return
        restore(record.before)
        redoStack.addLast(record)
        undoListener?.onUndoStackUndoEvent(tagBytes(record.tag))
    }

    @Implementation
    fun Redo() {
        val record = redoStack.removeLastOrNull() ?: return
        restore(record.after)
        undoStack.addLast(record)
        undoListener?.onUndoStackRedoEvent(tagBytes(record.tag))
    }

    private fun change(tag: String, action: () -> Unit) {
        val before = snapshot()
        action()
        record(before, tag)
    }

    // inside an undo group, the group's record is made when it closes
    private fun record(before: State, tag: String) {
        if (groupDepth > 0) {
            groupTag = tag
            return
        }
        redoStack.clear()
        undoStack.addLast(Record(before, snapshot(), tag))
        undoListener?.onUndoStackStackEvent(tagBytes(tag))
    }

    private fun snapshot() = State(layers.map { it.copy() }, current, sticker?.clone())

    private fun restore(state: State) {
        layers = state.layers.mapTo(mutableListOf()) { it.copy() }
        current = state.current
        sticker = state.sticker?.clone()
    }

    // NUL-terminated, as the native side sends it
    private fun tagBytes(tag: String) = (tag + "\u0000").toByteArray()

    // colours: ARGB ints, not premultiplied

    private fun newLayer() = Layer(IntArray(width * height), "layer-${++uids}")

    private fun brushColor(opacity: Float) = ((opacity.coerceIn(0f, 1f) * 255).roundToInt() shl 24) or rgb

    private fun argb(a: Float, r: Float, g: Float, b: Float) = ((a * 255).roundToInt() shl 24) or
        ((r * 255).roundToInt() shl 16) or ((g * 255).roundToInt() shl 8) or (b * 255).roundToInt()

    // src over dst, src's alpha times opacity
    private fun over(src: Int, dst: Int, opacity: Float = 1f): Int {
        val sa = (src ushr 24) / 255f * opacity
        if (sa <= 0f) return dst
        val da = (dst ushr 24) / 255f * (1 - sa)
        val oa = sa + da
        var out = (oa * 255).roundToInt() shl 24
        for (shift in intArrayOf(16, 8, 0)) {
            out = out or ((((src shr shift and 0xFF) * sa + (dst shr shift and 0xFF) * da) / oa).roundToInt() shl shift)
        }
        return out
    }
}
