// The start example (the host's part): Robolectric launches MainActivity and this plays Dart from
// a script, one line each, printing each reply and each call the app makes towards Dart.
//   mvn test -Dtest=SketchesExample [-Dscript=PATH]   (default: stubs/host/sketches.script)
// Lines: "<channel> <method> [<json>]" ("@PATH" strings are that file's bytes), "view <id>",
// "wait <ms>", "navigate <url>" and "back" (in the open H5Activity); # starts a comment.
package com.bribevel.sketches.stubs

import android.app.Activity
import com.bribevel.sketches.MainActivity
import com.example.alipaylibrary.H5Activity
import java.io.File
import java.util.function.BiConsumer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SketchesExample {
    private val out = File("target/sketches")
    private var files = 0
    private var page: H5Activity? = null

    @Test
    fun run() {
        MerchantServer.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val messenger = activity.flutterEngine.dartExecutor
            messenger.onInvoke = BiConsumer { channel, call -> println("<= $channel ${call.method} ${show(call.arguments)}") }
            val dart = Dart(messenger)
            val script = File(System.getProperty("script") ?: "stubs/host/sketches.script").readLines()
            for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val words = line.split(Regex("\\s+"), 3)
                when (words[0]) {
                    "view" -> {
                        val reply = dart.call("flutter/platform_views", "create",
                            mapOf("id" to words[1].toInt(), "viewType" to "com.bribevel.sketches/drawingview"))
                        println("view ${words[1]} -> $reply")
                        Dart.waitFor { dart.invoked("com.bribevel.sketches/drawingview_${words[1]}", "onStart").isNotEmpty() }
                    }
                    "wait" -> Dart.pass(words[1].toLong())
                    "navigate" -> {
                        Dart.waitFor { launchStarted(); page != null }
                        val webView = page!!.webView
                        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, words[1])
                        Dart.pass(500)
                    }
                    "back" -> page?.onBackPressed()
                    else -> {
                        val arguments = words.getOrNull(2)?.let { parse(JSONTokener(it).nextValue()) }
                        println("${words[0]} ${words[1]} -> ${show(dart.call(words[0], words[1], arguments))}")
                    }
                }
                launchStarted()
            }
        } finally {
            MerchantServer.stop()
        }
    }

    // launches, as Android would, the activities the app has started
    private fun launchStarted() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // Android pauses the calling activity and applies the intent's flags and launch mode,
            // but here each started activity is built through to resumed at once, no other
            // activity's lifecycle changes, and a caller that asked for a result never gets one.
            val started = Robolectric.buildActivity(type, intent).setup().get()
            if (started is H5Activity) page = started
            println("started ${type.simpleName} ${intent.getStringExtra("url") ?: ""}")
        }
    }

    private fun parse(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { parse(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { parse(value.get(it)) }
        JSONObject.NULL -> null
        is String -> if (value.startsWith("@")) File(value.substring(1)).readBytes() else value
        else -> value
    }

    private fun show(value: Any?): String = when (value) {
        is Dart.Reply -> if (value.done && value.error == null && !value.notImplemented) show(value.value) else value.toString()
        is ByteArray -> {
            out.mkdirs()
            val file = File(out, "${++files}.bin")
            file.writeBytes(value)
            "${file.path} (${value.size} bytes)"
        }
        else -> value.toString()
    }
}
