/*
 * Drives the purchase flow through the iap channel, and through the Alipay helper directly. A
 * local merchant server starts and stops around each test. payPage catches the payment activity
 * the helper starts and builds it. navigate sets the result code the payment task will return,
 * then makes the page reach a URL. The tests check that pro is stored only after a success code,
 * that each result code reaches its callback, that back navigates inside the page before closing
 * it, and what happens when the order request fails or no secret is set.
 */
package com.bribevel.sketches

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.alipay.sdk.app.PayTask
import com.bribevel.sketches.stubs.Dart
import com.bribevel.sketches.stubs.MerchantServer
import com.example.alipaylibrary.AlipayHelper
import com.example.alipaylibrary.H5Activity
import com.example.alipaylibrary.PayCallback
import com.example.alipaylibrary.PayParams
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = App()
    private val iap = "com.bribevel.sketches/iap"
    private val cashier = "https://mclient.alipay.com/cashier/mobilepay.htm?out_trade_no=1"
    private val events = mutableListOf<String>()
    private val callback = object : PayCallback {
        override fun onPrepare(params: PayParams) { events += "prepare" }
        override fun onProcessing(params: PayParams) { events += "processing" }
        override fun onCancel(params: PayParams) { events += "cancel" }
        override fun onError(code: Int, params: PayParams) { events += "error $code" }
        override fun onSuccess(params: PayParams) { events += "success" }
    }

    @Before
    fun startServer() = MerchantServer.start()

    @After
    fun stopServer() = MerchantServer.stop()

    // waits for the page the app starts, and launches it as Android would
    private fun payPage(): H5Activity {
        var intent: Intent? = null
        // Polls until the helper has started an activity. Each read consumes the intent, so a
        // later call sees only new starts.
        Dart.waitFor { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return Robolectric.buildActivity(H5Activity::class.java, intent).setup().get()
    }

    private fun navigate(page: H5Activity, url: String, resultCode: String? = null) {
        PayTask.setNextResultCode(resultCode)
        // The web client must claim every URL tried here. For ordinary links it then loads them
        // itself, as pageLinksLoadAndBackGoesBackThenCloses shows.
        assertTrue(shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, url))
    }

    private fun updates() = app.dart.invoked(iap, "update")

    @Test
    fun proIsOwnedOnlyAfterAlipaySuccess() {
        app.dart.value<Any?>(iap, "update")
        // Before any purchase, update answers once, with pro false and the fixed price.
        assertEquals(listOf(mapOf("pro" to false, "price" to AlipayIapService.PRICE)), updates())

        app.dart.value<Any?>(iap, "buyPro")
        // No result code is set for this first attempt, so it ends in a second update with pro
        // false.
        navigate(payPage(), cashier)
        Dart.waitFor { updates().size == 2 }
        assertEquals(false, (updates().last() as Map<*, *>)["pro"])

        app.dart.value<Any?>(iap, "buyPro")
        val page = payPage()
        assertTrue(shadowOf(page.webView).lastLoadedUrl.startsWith("http://merchant.example/pay2?out_trade_no="))
        // 9000 is the code that ends in onSuccess, so this third update reports pro true.
        navigate(page, cashier, "9000")
        Dart.waitFor { updates().size == 3 }
        assertEquals(mapOf("pro" to true, "price" to AlipayIapService.PRICE), updates().last())
        assertTrue(page.isFinishing)

        // Ownership persists: a later update, read from preferences, still reports true.
        app.dart.value<Any?>(iap, "update")
        assertEquals(listOf(true, true), updates().drop(2).map { (it as Map<*, *>)["pro"] })
    }

    @Test
    fun failedRestoreStillAnswersDart() {
        // This plugin is attached to the activity's engine with a service whose restore throws.
        // The iap call must still get a null answer.
        IapPlugin(object : IapPlugin.IapService {
            override suspend fun restorePurchases() = throw IOException("billing unavailable")
            override fun addListener(listener: PriceListener) {}
            override fun purchasePro() {}
            override fun setActivity(activity: FragmentActivity) {}
            override fun onDestroy() {}
        }).onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app.activity.flutterEngine.dartExecutor))
        assertNull(app.dart.value<Any?>(iap, "update"))
    }

    @Test
    fun payReachesTheCallbackWithEachResultCode() {
        // Each result code paired with the callback it must produce; 6002 and 4000 are both
        // errors, with codes 3 and 2.
        for ((code, outcome) in listOf("9000" to "success", "8000" to "processing", "6001" to "cancel",
            "6002" to "error 3", "4000" to "error 2")) {
            events.clear()
            AlipayHelper.pay(app.activity, "Pro", 12.0, "Sketches Pro", callback)
            val page = payPage()
            navigate(page, cashier, code)
            // Every result closes the page, and onPrepare always comes before the outcome.
            Dart.waitFor { page.isFinishing }
            assertEquals(listOf("prepare", outcome), events)
        }
    }

    @Test
    fun pageLinksLoadAndBackGoesBackThenCloses() {
        AlipayHelper.pay(app.activity, "Pro", 12.0, "Sketches Pro", callback)
        val page = payPage()
        navigate(page, "http://merchant.example/help")
        val webView = shadowOf(page.webView)
        assertEquals("http://merchant.example/help", webView.lastLoadedUrl)
        // Back steps through the page's history while it can, and closes the page only when it
        // can't. Closing this way reports nothing beyond prepare.
        webView.setCanGoBack(true)
        page.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(page.isFinishing)
        webView.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
        assertEquals(listOf("prepare"), events)
    }

    @Test
    fun failedOrderGivesErrorFourAndNoSecretRequestsNothing() {
        // The server is stopped and HTTP is routed to a port from a socket that closes at once, so
        // the order request cannot connect and the helper reports error 4.
        MerchantServer.stop()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }.toString())
        AlipayHelper.pay(app.activity, "Pro", 12.0, "Sketches Pro", callback)
        Dart.waitFor { events.isNotEmpty() }
        assertEquals(listOf("error 4"), events)

        events.clear()
        // With no secret the helper does nothing: no callback during the pause and no page
        // started.
        AlipayHelper.secret = null
        AlipayHelper.pay(app.activity, "Pro", 12.0, "Sketches Pro", callback)
        Dart.pass(200)
        assertEquals(listOf<String>(), events)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
