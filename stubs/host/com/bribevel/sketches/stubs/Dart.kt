// The Dart side of the Flutter stand-in (host program, not served), for Robolectric: sends a
// method call through the engine's messenger and lets the main looper, its clock and the
// background threads run until the reply comes.
package com.bribevel.sketches.stubs

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

class Dart(private val messenger: DartExecutor) {

    init {
        // frames come with the looper's clock, as on a device, not at once on each request
        ShadowChoreographer.setPaused(true)
    }

    class Reply : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var error: String? = null
        @Volatile var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = "$errorCode $errorMessage"
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }

        override fun toString() = when {
            !done -> "no reply"
            error != null -> "error $error"
            notImplemented -> "notImplemented"
            else -> value.toString()
        }
    }

    /**
     * Blocks while running the main looper, for at most 5 s of real time, where Dart's
     * invokeMethod returns a Future; on timeout done stays false.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.call(channel, method, arguments, reply)
        waitFor { reply.done }
        return reply
    }

    /** The call's reply value; fails on an error, notImplemented or no reply. */
    fun <T> value(channel: String, method: String, arguments: Any? = null): T {
        val reply = call(channel, method, arguments)
        // Dart's invokeMethod throws PlatformException on an error and MissingPluginException on
        // notImplemented; check throws IllegalStateException for these and for no reply.
        check(reply.done && reply.error == null && !reply.notImplemented) { "$channel $method: $reply" }
        @Suppress("UNCHECKED_CAST")
        return reply.value as T
    }

    /** Arguments of each call the app has made towards Dart on channel with method, in order. */
    fun invoked(channel: String, method: String): List<Any?> =
        messenger.invocations.filter { it.key == channel && it.value.method == method }.map { it.value.arguments }

    companion object {
        /** Runs the main looper in 10 ms steps until condition holds, at most timeoutMs of real time. */
        fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return true
                if (System.currentTimeMillis() > end) return false
                Thread.sleep(2)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
        }

        /** Lets ms pass on the main looper's clock, and as much real time for the threads. */
        fun pass(ms: Long) {
            val end = System.currentTimeMillis() + ms
            waitFor(ms) { System.currentTimeMillis() >= end }
        }
    }
}
