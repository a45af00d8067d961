/*
 * Turns the renderer's four undo-stack callbacks into one String callback. Each event name arrives
 * as a byte array ending in a terminator byte. decodeEventName strips that byte before the name is
 * logged and passed to onUpdate. Redo, stack, undo and unstack events reach onUpdate in the same
 * form, so the receiver cannot tell them apart. parseLayerIndex is a separate helper for callers
 * that need the layer number carried in a tag.
 */
package com.bribevel.sketches

import android.util.Log
import com.bribevel.sketches.engine.DrawingRenderer

class StackEventListener(private val onUpdate: (String) -> Unit) : DrawingRenderer.UndoStackListener {

    companion object {
        // Drops the trailing terminator byte of the native string
        fun decodeEventName(eventName: ByteArray): String {
            // The string is decoded first and then trimmed by one char. An empty array gives an
            // end index of -1, and substring throws.
            return String(eventName, Charsets.UTF_8).substring(0, eventName.size - 1)
        }

        // Zero-based layer index from a "layer…#n" or "…flip…#n" tag, -1 if none
        fun parseLayerIndex(tag: String): Int {
            try {
                if (tag.startsWith("layer") || tag.contains("flip")) {
                    // For example, "layer#3" gives 2. A tag without "#", or with a non-numeric
                    // part after it, throws, is logged, and yields -1.
                    return tag.split("#")[1].toInt() - 1
                }
            } catch (e: Exception) {
                Log.w("StackEventListener", "can't parse $tag")
            }
            return -1
        }
    }

    override fun onUndoStackRedoEvent(eventName: ByteArray) {
        val name = decodeEventName(eventName)
        Log.v("StackEventListener", "onUndoStackRedoEvent $name")
        onUpdate(name)
    }

    override fun onUndoStackStackEvent(eventName: ByteArray) {
        val name = decodeEventName(eventName)
        Log.v("StackEventListener", "onUndoStackStackEvent $name")
        onUpdate(name)
    }

    override fun onUndoStackUndoEvent(eventName: ByteArray) {
        val name = decodeEventName(eventName)
        Log.v("StackEventListener", "onUndoStackUndoEvent $name")
        onUpdate(name)
    }

    override fun onUndoStackUnstackEvent(eventName: ByteArray) {
        val name = decodeEventName(eventName)
        Log.v("StackEventListener", "onUndoStackUnstackEvent $name")
        onUpdate(name)
    }

}
