/*
 * Drives a drawing view through its method channel the way Dart would, with a fresh activity and
 * view for each test. Red is the brush colour unless a test changes it. Strokes go in as onPan
 * events and taps as onTap. Pixels are checked in two ways: getColor reads the composited canvas,
 * paper included, and a layer saved as PNG reads its own pixels, where empty pixels are 0.
 * Callbacks from the view are read back with invoked, and the last entry is the newest.
 */
package com.bribevel.sketches

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import com.bribevel.sketches.stubs.Dart
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class DrawingTest {
    private val app = App()
    /**
     * Property initializers run in order, so the activity exists before the drawing view is
     * requested from it.
     */
    private val channel = app.view()
    private val red = 0xFFFF0000.toInt()
    private val blue = 0xFF0000FF.toInt()
    /**
     * The colour getColor reports wherever every layer is empty.
     */
    private val paper = 0xFFEFEFEF.toInt()
    /**
     * The drawing view itself. Its width and height are the canvas size, used for mirrored
     * coordinates, flips and raw buffer sizes.
     */
    private val view: View get() = (app.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    /**
     * Runs after the properties above, so the channel is ready.
     */
    init {
        call<Any?>("setColor", mapOf("color" to red))
    }

    private fun <T> call(method: String, arguments: Any? = null): T = app.dart.value(channel, method, arguments)

    /**
     * Builds one single-pointer event at full pressure. Entries in more are added last and replace
     * the defaults, for example isStylus or a second pointer's x2 and y2. Returns the view's
     * boolean answer.
     */
    private fun pan(type: String, x: Double, y: Double, more: Map<String, Any> = emptyMap()): Boolean = call(
        "onPan", mapOf("type" to type, "x1" to x, "y1" to y, "pressure" to 1.0, "isStylus" to false,
            "straightLine" to false, "time" to 0) + more
    )

    /**
     * The first point is START, the last is END and the rest are UPDATE, so a two-point stroke has
     * no UPDATE. A single point would send only START.
     */
    private fun stroke(vararg points: Pair<Double, Double>, more: Map<String, Any> = emptyMap()) =
        points.forEachIndexed { i, (x, y) ->
            pan(if (i == 0) "START" else if (i == points.lastIndex) "END" else "UPDATE", x, y, more)
        }

    private fun tap(x: Int, y: Int) = call<Any?>("onTap", mapOf("x" to x, "y" to y))

    private fun color(x: Int, y: Int): Int = call("getColor", mapOf("x" to x, "y" to y))

    private fun layers(): List<Map<String, Any>> = call("getLayers")

    /**
     * ImageIO's getRGB gives ARGB ints, which compare directly with the colour constants.
     */
    private fun png(method: String, arguments: Map<String, Any>) = ImageIO.read(call<ByteArray>(method, arguments).inputStream())

    /**
     * The layer is saved at the view's size, so its pixel coordinates match the canvas coordinates
     * used by stroke and tap.
     */
    private fun layerPixel(index: Int, x: Int, y: Int) =
        png("saveLayer", mapOf("index" to index, "width" to view.width, "height" to view.height)).getRGB(x, y)

    @Test
    fun strokesPaintAndReportTheStack() {
        // With a cleared history, this one stroke is the only undo step, hence canUndo true and
        // canRedo false.
        call<Any?>("clearHistory")
        stroke(20.0 to 20.0, 60.0 to 40.0, 100.0 to 80.0)
        assertEquals(red, color(60, 40))
        assertEquals(red, layerPixel(0, 100, 80))
        assertEquals(mapOf("canUndo" to true, "canRedo" to false), app.dart.invoked(channel, "onStackUpdate").last())
        // single() also asserts that exactly one layer exists at this point.
        assertEquals(true, (app.dart.invoked(channel, "onLayerUpdate").last() as List<*>).map { (it as Map<*, *>)["updated"] }.single())
        // onDry carries the wet flag, so a fresh stroke reports true.
        assertEquals(true, app.dart.invoked(channel, "onDry").last())

        // The isStylus override goes on every point of the stroke, not only the first.
        stroke(20.0 to 200.0, 100.0 to 200.0, more = mapOf("isStylus" to true))
        assertEquals(red, color(60, 200))

        // a second finger makes the touch a pan of the canvas, not a stroke
        assertFalse(pan("START", 20.0, 300.0, mapOf("x2" to 200.0, "y2" to 300.0)))
        assertFalse(pan("END", 60.0, 300.0, mapOf("x2" to 200.0, "y2" to 300.0)))
        // x = 40 lies on the line a one-finger stroke from 20 to 60 would have painted, yet it
        // stays paper.
        assertEquals(paper, color(40, 300))
    }

    @Test
    fun holdingStillTurnsTheStrokeStraight() {
        val straight = mapOf("straightLine" to true)
        // The stroke detours to (40,130) before settling at (80,100). After the pause at the end
        // point it becomes a straight line from start to end, so the detour is gone and the
        // midpoint (50,100) is painted.
        pan("START", 20.0, 100.0, straight)
        pan("UPDATE", 40.0, 130.0, straight)
        pan("UPDATE", 80.0, 100.0, straight)
        Dart.pass(500)
        pan("END", 80.0, 100.0, straight)
        assertEquals(paper, color(40, 130))
        assertEquals(red, color(50, 100))
    }

    @Test
    fun symmetryPaintsTheMirror() {
        call<Any?>("enableSymmetric", true)
        stroke(30.0 to 20.0, 60.0 to 20.0)
        // portrait mirrors vertically
        assertEquals(red, color(45, 20))
        // The stroke runs along y = 20 from x = 30 to 60, so its mirror runs along y = height − 20
        // over the same x range.
        assertEquals(red, color(45, view.height - 20))
        assertEquals(paper, color(view.width - 45, 20))
    }

    @Test
    fun tapPaintsADabOrFillsTheRegion() {
        // A tap paints only a dab around the point, so (50,80), 30 pixels below it, stays paper.
        tap(50, 50)
        assertEquals(red, color(50, 50))
        assertEquals(paper, color(50, 80))

        call<Any?>("loadPreset", mapOf("preset" to "fill.color%a50%"))
        call<Any?>("setColor", mapOf("color" to blue))
        tap(200, 300)
        // blue at the pattern's 50% over the paper, wherever the layer was empty
        assertEquals(0xFF7777F7.toInt(), color(200, 300))
        assertEquals(0xFF7777F7.toInt(), color(10, 10))
        assertEquals(red, color(50, 50))

        // pattern names may begin with the letters of the rotation and alpha segments
        for (preset in listOf("fill.rose%a50%", "fill.apple%r90%")) {
            call<Any?>("loadPreset", mapOf("preset" to preset))
            val before = color(10, 10)
            tap(10, 10)
            assertNotEquals(before, color(10, 10))
        }
    }

    @Test
    fun cutterTapLiftsTheLayerToTheClipboardThenAppliesIt() {
        assertEquals(false, call("hasClipboard"))
        stroke(20.0 to 20.0, 60.0 to 20.0)
        call<Any?>("loadPreset", mapOf("preset" to "cutter"))
        tap(5, 5)
        // The cut is announced through onEvent after the tap returns, hence the wait.
        Dart.waitFor { app.dart.invoked(channel, "onEvent").isNotEmpty() }
        assertEquals("cut", app.dart.invoked(channel, "onEvent").last())
        assertEquals(paper, color(40, 20))
        assertEquals(true, call("hasClipboard"))
        // the sticker (a 46 x 6 stroke) is rotated in portrait
        val clip = ImageIO.read(call<ByteArray>("getClipboardData").inputStream())
        assertEquals(listOf(6, 46), listOf(clip.width, clip.height))

        // A second cutter tap, with the clipboard full, puts the content back where it was taken
        // from.
        tap(5, 5)
        assertEquals(red, color(40, 20))
    }

    @Test
    fun closedStrokeFillsOrCutsItsArea() {
        call<Any?>("loadPreset", mapOf("preset" to "fill.color"))
        // The last point repeats the first, closing a 100 by 100 square. With a fill preset the
        // inside is filled, and (200,200) outside it stays paper.
        stroke(50.0 to 50.0, 150.0 to 50.0, 150.0 to 150.0, 50.0 to 150.0, 50.0 to 50.0)
        assertEquals(red, color(100, 100))
        assertEquals(paper, color(200, 200))

        call<Any?>("loadPreset", mapOf("preset" to "cutter"))
        // A closed cutter stroke around the 80..120 square lifts exactly that square. The
        // clipboard is 40 by 40, and the red fill outside it at (60,60) stays.
        stroke(80.0 to 80.0, 120.0 to 80.0, 120.0 to 120.0, 80.0 to 120.0, 80.0 to 80.0)
        Dart.waitFor { app.dart.invoked(channel, "onEvent").isNotEmpty() }
        assertEquals(paper, color(100, 100))
        assertEquals(red, color(60, 60))
        val clip = ImageIO.read(call<ByteArray>("getClipboardData").inputStream())
        assertEquals(listOf(40, 40), listOf(clip.width, clip.height))
    }

    @Test
    fun brushSettingsAndPresets() {
        // The answer is a Float, so the expected value must be 12f for assertEquals to match.
        assertEquals(12f, call("setBrushSize", mapOf("size" to 12.0, "apply" to false)))
        assertEquals(
            mapOf("alpha" to 1f, "opacity" to 1f, "width" to 6f, "size" to 6f, "blendMode" to 0, "dried" to false),
            call("loadPreset", mapOf("preset" to "pencil.02"))
        )
        // Opacity 0.5 in composing mode 1 gives red at half strength over paper. The red channel
        // is (255 + 239) / 2 = 0xF7, and green and blue are 0xEF / 2 = 0x77.
        call<Any?>("setBrushComposing", mapOf("mode" to 1))
        call<Any?>("setBrushOpacity", mapOf("opacity" to 0.5))
        tap(50, 50)
        assertEquals(0xFFF77777.toInt(), color(50, 50))

        call<Any?>("setPaper", mapOf("paper" to "plain", "color" to 0xFF336699.toInt()))
        // With paper requested, the corner of the preview is the paper colour set just above.
        val preview = png("savePreview", mapOf("width" to 100, "height" to 100, "paper" to true, "png" to true))
        assertEquals(0xFF336699.toInt(), preview.getRGB(0, 0))
    }

    @Test
    fun pickerAnswersTheArgbColourUnderThePoint() {
        assertEquals(paper, color(10, 10))
        call<Any?>("setColor", mapOf("color" to 0x800000FF.toInt()))
        tap(10, 10)
        // Blue with alpha 0x80 over paper gives the same value as the half-alpha fill, and
        // getColor reports it fully opaque.
        assertEquals(0xFF7777F7.toInt(), color(10, 10))
    }

    @Test
    fun layerListFollowsConfigureLayer() {
        call<Any?>("createLayer", mapOf("index" to 1, "width" to 100, "height" to 100, "stack" to true))
        // Opacity is a whole-number percentage. The new layer at index 1 keeps the defaults: mode
        // 0, visible, 100, not selected, not locked.
        call<Any?>("configureLayer", mapOf("index" to 0, "compositingMode" to 2, "hidden" to true, "opacity" to 50,
            "selected" to true, "alphaLock" to true))
        val layers = layers()
        assertEquals(listOf(2, true, 50, true, true),
            listOf("compositingMode", "hidden", "opacity", "selected", "alphaLock").map { layers[0][it] })
        assertEquals(listOf(0, false, 100, false, false),
            listOf("compositingMode", "hidden", "opacity", "selected", "alphaLock").map { layers[1][it] })
        // Each layer has its own uid.
        assertEquals(2, layers.map { it["uid"] }.distinct().size)
    }

    @Test
    fun createCopyMoveAndMergeKeepTheIndicesRight() {
        stroke(20.0 to 20.0, 60.0 to 20.0)
        val drawn = layers()[0]["uid"]
        // Creating at index 0 pushes the drawn layer to index 1, and selection moves to the new
        // layer.
        call<Any?>("createLayer", mapOf("index" to 0, "width" to 100, "height" to 100, "stack" to true))
        assertEquals(listOf(true, false), layers().map { it["selected"] })
        assertEquals(drawn, layers()[1]["uid"])

        // The copy of the drawn layer is appended at index 2. Moving it to index 0 shifts the
        // others down, and the copy is the one selected.
        call<Any?>("copyLayer", mapOf("index" to 1))
        assertEquals(red, layerPixel(2, 40, 20))
        call<Any?>("moveLayer", mapOf("index" to 2, "newIndex" to 0))
        assertEquals(listOf(true, false, false), layers().map { it["selected"] })
        assertEquals(red, layerPixel(0, 40, 20))

        // merging up, the upper layer (which keeps its uid) moves down one; merging down, it stays
        val upper = layers()[1]["uid"]
        call<Any?>("mergeLayers", mapOf("index1" to 0, "index2" to 1))
        assertEquals(listOf(true, false), layers().map { it["selected"] })
        assertEquals(upper, layers()[0]["uid"])
        // This second merge leaves a single layer that still holds the red stroke.
        call<Any?>("mergeLayers", mapOf("index1" to 1, "index2" to 0))
        assertEquals(listOf(true), layers().map { it["selected"] })
        assertEquals(red, layerPixel(0, 40, 20))
    }

    @Test
    fun deleteFlipAndErase() {
        stroke(20.0 to 20.0, 60.0 to 20.0)
        // A horizontal flip maps x to width − 1 − x, so the stroke at x = 40 reappears at width −
        // 41.
        call<Any?>("flipLayer", mapOf("index" to 0, "horizontally" to true))
        assertEquals(paper, color(40, 20))
        assertEquals(red, color(view.width - 1 - 40, 20))
        call<Any?>("eraseLayer", mapOf("index" to 0, "stack" to true))
        assertEquals(paper, color(view.width - 1 - 40, 20))

        call<Any?>("createLayer", mapOf("index" to 1, "width" to 100, "height" to 100, "stack" to true))
        // Deleting the extra layer leaves a single selected layer.
        call<Any?>("deleteLayer", mapOf("index" to 1))
        assertEquals(listOf(true), layers().map { it["selected"] })

        // the last layer is reset, not deleted
        tap(50, 50)
        // Hidden and 30% opacity are set first so the reset shows: afterwards the lone layer is
        // visible, at 100, selected, and the dab is gone.
        call<Any?>("configureLayer", mapOf("index" to 0, "hidden" to true, "opacity" to 30))
        call<Any?>("deleteLayer", mapOf("index" to 0))
        assertEquals(listOf(false, 100, true), listOf("hidden", "opacity", "selected").map { layers().single()[it] })
        assertEquals(paper, color(50, 50))
    }

    @Test
    fun layerImagesGoInAndOut() {
        // The rest of this bitmap is fully transparent, so the loaded layer reads 0 next to the
        // blue pixel.
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        image.setPixel(10, 10, blue)
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        call<Any?>("loadLayer", mapOf("index" to 0, "data" to png))
        assertEquals(blue, layerPixel(0, 10, 10))
        assertEquals(0, layerPixel(0, 11, 11))

        val raw = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        raw.setPixel(30, 30, red)
        // The raw data is width × height × 4 bytes in the layout copyPixelsToBuffer writes.
        // Blending keeps the blue pixel already on the layer.
        val rgba = ByteBuffer.allocate(view.width * view.height * 4).also { raw.copyPixelsToBuffer(it) }.array()
        call<Any?>("blendLayerWithRawData", mapOf("index" to 0, "data" to rgba))
        assertEquals(red, color(30, 30))
        assertEquals(blue, color(10, 10))

        val size = mapOf("width" to 50, "height" to 40)
        // Without png the preview is raw, 4 bytes per pixel: 50 × 40 × 4 = 8000. As a PNG without
        // paper the corner is 0, and with paper it is the paper colour.
        assertEquals(50 * 40 * 4, call<ByteArray>("savePreview", size + mapOf("paper" to false, "png" to false)).size)
        assertEquals(0, png("savePreview", size + mapOf("paper" to false, "png" to true)).getRGB(49, 39))
        assertEquals(paper, png("savePreview", size + mapOf("paper" to true, "png" to true)).getRGB(49, 39))
    }

    @Test
    fun undoRedoGroupsAndHistory() {
        call<Any?>("clearHistory")
        stroke(20.0 to 20.0, 60.0 to 20.0)
        call<Any?>("undo")
        assertEquals(paper, color(40, 20))
        assertEquals(mapOf("canUndo" to false, "canRedo" to true), app.dart.invoked(channel, "onStackUpdate").last())
        call<Any?>("redo")
        assertEquals(red, color(40, 20))

        // Everything between startUndoGroup and finishUndoGroup becomes one undo step, so one undo
        // removes both strokes and keeps the first one.
        call<Any?>("startUndoGroup")
        stroke(20.0 to 100.0, 60.0 to 100.0)
        stroke(20.0 to 200.0, 60.0 to 200.0)
        call<Any?>("finishUndoGroup")
        call<Any?>("undo")
        assertEquals(listOf(red, paper, paper), listOf(color(40, 20), color(40, 100), color(40, 200)))

        call<Any?>("dry")
        // After dry the wet flag is false. After clearHistory there is nothing left to undo, so
        // the stroke stays.
        assertEquals(false, app.dart.invoked(channel, "onDry").last())
        call<Any?>("clearHistory")
        call<Any?>("undo")
        assertEquals(red, color(40, 20))
    }

    @Test
    fun savedImageGoesToTheMediaScanner() {
        call<Any?>("imageSaved", mapOf("path" to "/sdcard/Pictures/sketch.png"))
        // Robolectric's media scanner shadow records every path it is asked to scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/sketch.png"))
    }
}
