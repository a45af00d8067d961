/*
 * Each method covers one kind of state change. The tests see the same method names invoked on each
 * drawing view's channel, for example onStackUpdate with canUndo and canRedo.
 */
package com.bribevel.sketches

/**
 * Receives DrawingView's events: a text event, the wet flag, the undo and redo flags, the layer
 * list, and the start and stop of the drawing surface.
 */
interface DrawingViewListener {
    fun onEvent(event: String)
    fun onDry(wet: Boolean)
    fun onStackUpdate(canUndo: Boolean, canRedo: Boolean)
    fun onLayerUpdate(layers: List<Map<String, Any>>)
    fun onStart()
    fun onStop()
}
