package com.bribevel.sketches

/**
 * Receives DrawingView's events: a text event, the wet flag, the undo and redo flags, the layer
 * list, and the start and stop of the drawing surface.
 */
interface DrawingViewListener {
    fun onText(event: String)
    fun onFlag(dry: Boolean)
    fun onFlags(undo: Boolean, redo: Boolean)
    fun onItems(items: List<Map<String, Any>>)
    fun onStart()
    fun onStop()
}
