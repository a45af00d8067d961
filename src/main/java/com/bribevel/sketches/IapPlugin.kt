/*
 * Connects a purchase service to Dart over one method channel. Dart's "buyPro" starts a purchase
 * and "update" restores purchases. The service reports pro state and price through onUpdate, which
 * forwards them to Dart as an "update" call carrying a map. The plugin registers itself as the
 * service's listener when it is constructed. It hands the service each attached FragmentActivity
 * and calls the service's onDestroy on final detach.
 */
package com.bribevel.sketches

import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Bridges IapService to Flutter on "com.bribevel.sketches/iap". Dart calls "buyPro" and "update",
 * and price changes are pushed back as "update".
 */
class IapPlugin(
        private val service: IapService
) : MethodCallHandler, FlutterPlugin, ActivityAware, PriceListener {

    /**
     * Set in onAttachedToEngine. Reading it before then throws, so onUpdate works only after the
     * engine has attached.
     */
    private lateinit var channel : MethodChannel

    init {
        // Registering during construction means the service can report a price before the channel
        // exists.
        service.addListener(this)
    }

    interface IapService {
        suspend fun restorePurchases()
        fun addListener(listener: PriceListener)
        fun purchasePro()
        fun setActivity(activity: FragmentActivity)
        fun onDestroy()
        /**
         * Has an empty default body, so implementers override it only when they need activity
         * results.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent) { }
    }

    override fun onUpdate(pro: Boolean, price: String) {
        // Posted to the main dispatcher, so the channel is invoked on the main thread whatever
        // thread reported the update.
        GlobalScope.launch(Dispatchers.Main) {
            channel.invokeMethod("update", mapOf("pro" to pro, "price" to price))
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws if the host activity is not a FragmentActivity.
        service.setActivity(binding.activity as FragmentActivity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        service.setActivity(binding.activity as FragmentActivity)
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.bribevel.sketches/iap")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    }

    override fun onDetachedFromActivity() {
        service.onDestroy()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        val logTag = "IAPPlugin"
        when (call.method) {
            "buyPro" -> {
                GlobalScope.launch(Dispatchers.Main) {
                    service.purchasePro()
                }
                // Answered at once, before the launched purchase runs, so Dart learns only that
                // the request was taken, not its outcome.
                result.success(null)
            }
            "update" -> {
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        service.restorePurchases()
                    } catch (e: Throwable) {
                        Log.w(logTag, "Can't restore purchase",e)
                    }
                    // Success is sent even when restoring failed, because the failure is only
                    // logged.
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
