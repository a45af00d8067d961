// Stand-in for the merchant's order server (billing, not served): a loopback HTTP server that
// answers GET /order?subject=&total_amount=&body=&secret= with {"out_trade_no": "<new number>"},
// or 400 when a parameter is missing. start() points the app's http://merchant.example URLs at it
// through the JVM's http.proxyHost and http.proxyPort.
package com.bribevel.sketches.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

object MerchantServer {
    private var server: HttpServer? = null
    private val orders = AtomicInteger()

    fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/order") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val complete = listOf("subject", "total_amount", "body", "secret").all { !query[it].isNullOrEmpty() }
            val body = (if (complete) "{\"out_trade_no\": \"%d%04d\"}".format(System.currentTimeMillis(), orders.incrementAndGet())
                else "missing parameter").toByteArray()
            exchange.sendResponseHeaders(if (complete) 200 else 400, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        this.server = server
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }
}
